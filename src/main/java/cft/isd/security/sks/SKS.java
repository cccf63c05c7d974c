/*
 * Static entry point that starts and stops the library. init validates the base and library
 * directories, fetches and loads the native libraries, reads logging settings from system
 * properties, starts the native engine and installs the JCA providers. terminate releases the
 * current provider, closes the engine session and unregisters the providers. A single inited flag,
 * guarded by the class lock, makes both calls idempotent and gates setLanguage and clean. It also
 * holds process-wide logging state, a callback handler and a per-thread verification certificate.
 */
package cft.isd.security.sks;

import cft.isd.security.sks.api.CardController;
import cft.isd.security.sks.card.SKSCardController;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.Engine;
import cft.isd.security.sks.engine.Mounter;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.provider.service.ProviderEngine;

import dalrenex.sksj;

import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.security.auth.callback.CallbackHandler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class SKS {

	private static final String sks_package = "cft.isd.security.sks";
	private static boolean inited = false;
	/**
	 * Volatile because needDebug() reads it without taking the class lock.
	 */
	private static volatile boolean needDebug;
	private static CallbackHandler callbackHandler;
	/**
	 * Each thread sees only the certificate it set itself; a thread that never set one gets null.
	 */
	private static ThreadLocal<X509Certificate> crtForVrf = new ThreadLocal<>();

	static{
		// Logging for the whole package starts off until turnLoggingOn is called.
		turnLoggingOff();
	}

	public static void turnLoggingOff(){
		needDebug = false;
		Logger.getLogger(sks_package).setLevel(Level.OFF);

	}

	public static void turnLoggingOn(){
		needDebug = true;
		Logger.getLogger(sks_package).setLevel(Level.ALL);
	}

	public static boolean needDebug(){
		return needDebug;
	}

	public static synchronized void setCallbackHandler(CallbackHandler handler) {
		if(handler == null) {
			throw new IllegalArgumentException("CallbackHandler must have not null value");
		}
		callbackHandler = handler;
	}

	public static synchronized CallbackHandler getCallbackHandler() {
		if(callbackHandler == null) {
			throw new IllegalStateException("CallbackHandler wasn't set");
		}
		return callbackHandler;
	}

	public static synchronized void setLanguage(String lang) throws cft.isd.security.sks.SKSException{
		if(!inited){
			// Before init the engine is not loaded, so the call is silently ignored.
			return;
		}
		// Null and "ru" in any case map to 0, and any other value maps to 1; for example, "EN"
		// gives 1.
		int id = lang == null ? 0 : (lang.equalsIgnoreCase("ru") ? 0 : 1);
		try {
			Engine.setLang(id);
		}
		catch(Throwable ex) {
			throw new SKSException.InternalException(String.format("Failed to set language, lang %s, id %s", lang, id));
		}
	}

	public enum PARAM_NAMES{
		FUN_LOG_NAME	("sks.log.fun.name", 	"fun4j.log"),
		FUN_LOG_LEVEL	("sks.log.fun.level", 	"0");

		private String name;
		private String defValue;

		private PARAM_NAMES(String paramName, String paramDefValue){
			this.name = paramName;
			this.defValue = paramDefValue;
		}

		public String getName() {
			return name;
		}

		public String getDefaultValue() {
			return defValue;
		}
	}

	public static synchronized void init(String baseDir, String libDir) throws cft.isd.security.sks.SKSException, ProviderException{
		if(inited){
			return;
		}

		// Order matters here: the native libraries are loaded before Engine.init and the sksj call
		// use them, and providers are installed last, once the engine is running.
		Mounter.checkDir(baseDir);
		Mounter.checkDir(libDir);

		Mounter.downloadLibraries(libDir);

		Mounter.loadLibraries(libDir);

		Properties pp = System.getProperties();

		Properties sksProps = new Properties();
		for(PARAM_NAMES p : PARAM_NAMES.values()){
			// A system property with the same name overrides each default; for example,
			// -Dsks.log.fun.level=3 replaces "0".
			sksProps.setProperty(p.getName(), pp.getProperty(p.getName(), p.getDefaultValue()));
		}

        Engine.init(sksProps.getProperty(PARAM_NAMES.FUN_LOG_NAME.getName()), sksProps.getProperty(PARAM_NAMES.FUN_LOG_LEVEL.getName()), baseDir, sksj.get_root_cers(), ClassLoader.getSystemClassLoader());

        ProviderFactory.installProviders();

        // The flag is set only after every step succeeds, so a failed init leaves it false and
        // init can be called again.
        inited = true;
	}

	public static synchronized void terminate() throws ProviderException{
		if(!inited){
			return;
		}
		ProviderEngine curProv = (ProviderEngine)SKSProvider.getCurrentProvider();
		if(curProv != null){
			// Containers are cleared only for providers other than BCR, GPK_RSA and GPK_GOST; the
			// provider is terminated in every case.
			if(!( curProv.getName().equals(SKS_PROVIDER.BCR.getName()) || curProv.getName().equals(SKS_PROVIDER.GPK_RSA.getName()) || curProv.getName().equals(SKS_PROVIDER.GPK_GOST.getName()))){
				curProv.clearContainer();
			}
			curProv.terminate();
		}
		// clean must run before the flag is reset, because it returns early once inited is false.
		clean();
		ProviderFactory.removeProviders();
		inited = false;
	}

	public static synchronized void clean() throws ProviderException{
		if(!inited){
			return;
		}
		Engine.gpkClose();
	}

	public static SKSProvider getCurrentProvider(){
		return SKSProvider.getCurrentProvider();
    }

	public static synchronized CardController getCardController(){
		// A new controller is created on each call; nothing is cached here.
		return new SKSCardController();
	}

	public static void setCrtForVerifying(X509Certificate c) {
		crtForVrf.set(c);
	}

	public static X509Certificate getCrtForVerifying() {
		return crtForVrf.get();
	}

}
