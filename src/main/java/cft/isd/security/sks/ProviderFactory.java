/*
 * Maps the library's provider constants to provider classes and registers them with, or removes
 * them from, the JCA Security list. installProviders asks the native engine which providers are
 * available, always adds SUN, keeps only those with a class in the map and creates each one by
 * reflection. removeProviders unregisters every constant by name. All methods synchronize on the
 * class, so installing, removing and looking up never interleave.
 */
package cft.isd.security.sks;

import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.Engine;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.provider.cps.msrsacp.Provider;
import cft.isd.security.sks.provider.service.ProviderEngine;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ProviderFactory {

	private static Logger log = Logger.getLogger(ProviderFactory.class);

	/**
	 * Only these four constants can be installed; a constant without an entry here, such as BCR,
	 * is silently dropped by getInstallProvidersList.
	 */
	private static Map<SKS_PROVIDER, Class> prov_class_map = new EnumMap<SKS_PROVIDER, Class>(SKS_PROVIDER.class){{
		put(SKS_PROVIDER.MS_RSA, Provider.class);
		put(SKS_PROVIDER.GPK_RSA, cft.isd.security.sks.provider.cps.ftcgpkcp.Provider.class);
		put(SKS_PROVIDER.GPK_GOST, cft.isd.security.sks.provider.cps.ftcgpkgostcp.Provider.class);
		put(SKS_PROVIDER.SUN, cft.isd.security.sks.provider.cps.suncp.Provider.class);
	}};

	public synchronized static List<SKS_PROVIDER> getInstallProvidersList(){
		List<SKS_PROVIDER> lst = Engine.getInstallProvidersList();
		lst.add(SKS_PROVIDER.SUN);
		// The result follows the EnumMap's key order, which is the declaration order of
		// SKS_PROVIDER and not the engine's order. For example, if the engine reports BCR and
		// GPK_RSA, only GPK_RSA and SUN are returned.
		return prov_class_map.keySet().stream().filter(lst::contains).collect(Collectors.toList());
	}

	private synchronized static void removeProv(SKS_PROVIDER prov){
		Security.removeProvider(prov.getName());
	}

	@SuppressWarnings("unchecked")
	private synchronized static void installProv(SKS_PROVIDER prov) throws cft.isd.security.sks.SKSException{
		try {
			Class clazz = prov_class_map.get(prov);
			// each provider class exposes a static factory method "newInstance"
			Method newInstance_method = clazz.getMethod("newInstance");
	        java.security.Provider provider = (java.security.Provider) newInstance_method.invoke(null);
	        // addProvider appends at the lowest preference and returns the 1-based position, or -1
	        // if a provider with that name is already registered, so a repeated install does not
	        // throw.
	        int position = Security.addProvider(provider);
	        if(log.isDebugEnabled()){
	        	log.debug(String.format("Insert provider %s at position %d.", prov.getName(), position));
	        }
		} catch (Throwable t) {
			throw new cft.isd.security.sks.SKSException("Can't install provider " + prov.getName(), t);
		}
	}

	synchronized static void installProviders() throws cft.isd.security.sks.SKSException{
		List<SKS_PROVIDER> lst = ProviderFactory.getInstallProvidersList();
		for(SKS_PROVIDER p : lst){
			installProv(p);
        }
		if(log.isTraceEnabled()){
			log.trace("Installed providers : ");
			for(java.security.Provider p : Security.getProviders()){
				log.trace(p.toString() + " : " + p.getInfo());
			}
		}
	}

	synchronized static void removeProviders(){
		// Removal by name does nothing for a provider that was never registered, so looping over
		// every constant also covers those that were never installed.
		for(SKS_PROVIDER p : SKS_PROVIDER.values()){
			removeProv(p);
		}
		if(log.isTraceEnabled()){
			log.trace("Installed providers : ");
			for(java.security.Provider p : Security.getProviders()){
				log.trace(p.toString() + " : " + p.getInfo());
			}
		}
	}

	public synchronized static SKSProvider getInstance(SKS_PROVIDER prov){
		// Returns null when no provider of that name is registered; otherwise the provider is
		// prepared for verification before it is handed out.
		ProviderEngine provider = (ProviderEngine)Security.getProvider(prov.getName());
		if(provider!=null){
			provider.initForVerify();
		}
		return provider;
    }
}
