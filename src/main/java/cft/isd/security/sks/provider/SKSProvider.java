/*
 * Base JCA provider for the SKS family. Subclasses pass an SKS_PROVIDER descriptor, register
 * services through addService and addAlgorithm, and supply a key base name from which keystore
 * file paths are built. Each service is an SKSService that builds its engine by reflection and
 * hands it the owning provider. The key objects from getNewPrivateKey and getNewPublicKey carry
 * only a provider reference.
 */
package cft.isd.security.sks.provider;

import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.service.ProviderEngine;

import java.io.File;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

public abstract class SKSProvider extends Provider
{
    public SKS_PROVIDER getSKSInfo()
    {
        return sksInfo;
    }

    //**********************************************************************

    protected static volatile ProviderEngine currentProvider = null;

    /**
     * Returns the shared volatile field, which starts null and is never set in this class.
     */
    public static SKSProvider getCurrentProvider()
    {
        return currentProvider;
    }

    protected SKSProvider(SKS_PROVIDER info)
    {
        // The provider name and info come from the descriptor, and the version is the fixed 4.00
        // constant.
        super(info.getName(), version, info.getInfo());
        this.sksInfo = info;
    }

    protected void addAlgorithm(String key, String value)
    {
        // A plain put would silently overwrite, so a key that is already present makes
        // registration fail with IllegalStateException instead.
        if (containsKey(key))
        {
            throw new IllegalStateException("duplicate provider key (" + key + ") found");
        }
        put(key, value);
    }

    protected void addService(String type, String algorithm, Class clazz, String ... aliases)
    {
        putService(new SKSService(this, type, algorithm, clazz, aliases));
    }

    protected void addService(Algorithm algorithm, Class clazz)
    {
        putService(new SKSService(this, algorithm.getType(), algorithm.getName(), clazz, algorithm.getAliases()));
    }

    public File getKeystoreFile(boolean keyToSign, String gostKeysPath, boolean update)
    {
        // Yields null when the subclass has no key base or no directory is given. Example: base
        // cp_prv_key under dir keys gives keys/cp_prv_key.pfx for signing and keys/cp_prv_keyc.pfx
        // otherwise.
        String keyBase = getKeyBase(update);
        if (keyBase == null || gostKeysPath == null)
            return null;

        return Paths.get(
                gostKeysPath,
                String.format("%s%s.pfx", keyBase, keyToSign ? "" : "c")).toFile();
    }

    public boolean isNewKeystore(File keystore)
    {
        // True when the name starts with the update base, for example cp_newkeyc.pfx for base
        // cp_newkey.
        return keystore.getName().startsWith(getKeyBase(true));
    }

    public File getKeystoreFile(File newKeystore)
    {
        // Maps an update keystore to its regular name in the same directory by swapping the base,
        // so cp_newkeyc.pfx becomes cp_prv_keyc.pfx.
        return Paths.get(newKeystore.getParentFile().toString(),
                newKeystore.getName().replace(getKeyBase(true), getKeyBase(false))).toFile();
    }

    public abstract String getKeyBase(boolean update);
    public abstract SKSKeystoreCacheControllerSpi getKeystoreCacheController();
    public java.security.PrivateKey getNewPrivateKey() { return new PrivateKey(this); }
    public java.security.PublicKey getNewPublicKey() { return new PublicKey(this); }

    //**********************************************************************

    protected static final class SKSService extends Provider.Service
    {
        private Class<?> clazz;

        /**
         * Keeps the Class next to its name so that newInstance can build engines by reflection;
         * the attribute map is null.
         */
        SKSService(Provider provider, String type, String algorithm, Class clazz, String ... aliases)
        {
            super(provider, type, algorithm, clazz.getName(), toList(aliases), null);
            this.clazz = clazz;
        }

        private static List<String> toList(String[] aliases)
        {
            // A null alias array stays null, which Provider.Service accepts as meaning no aliases.
            return aliases == null ? null : Arrays.asList(aliases);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException
        {
            try
            {
                // The requested parameter is ignored. The engine class needs a public constructor
                // that takes a Provider, and any reflective or constructor failure is rethrown as
                // NoSuchAlgorithmException.
                return clazz.getConstructor(Provider.class).newInstance(getProvider());
            }
            catch (Exception ex)
            {
                throw new NoSuchAlgorithmException("sks provider service can't get new instance", ex);
            }
        }
    }

    //**************************************************************

    public interface Algorithm
    {
        String getType();
        String getName();
        String[] getAliases();
    }

    //**************************************************************

    public interface Service {}

    //**********************************************************************

    protected final SKS_PROVIDER sksInfo;

    //**********************************************************************

    private static final double version = 4.00;
}
