package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStoreSpi;

/**
 * it's just controller, which wraps work with cached keys, which are some token in local storage or remotely
 * <p>
 *     default version is {@link KeystoreCacheControllerSpiImpl}
 */
public final class SKSKeystoreCacheController {

    /**
     * One controller per process. It is built from the first provider passed to getInstance, and
     * later providers are not used.
     */
    private static SKSKeystoreCacheController instance;
    private SKSKeystoreCacheControllerSpi impl;
    /**
     * The order is NOT_INITED, then KEY_LOADED_2CACHE, then CACHED_KEY_LOADED_2PROVCONTAINER.
     * Unload goes back to KEY_LOADED_2CACHE, and only clean returns to NOT_INITED.
     */
    private STATES state;


    //states constants
    enum STATES {
        /**
         * clean compares by ordinal, so NOT_INITED must stay the first constant.
         */
        NOT_INITED,
        KEY_LOADED_2CACHE,
        CACHED_KEY_LOADED_2PROVCONTAINER,
    }

    public static synchronized SKSKeystoreCacheController getInstance(SKSProvider prov) {
        if (instance == null)
            instance = new SKSKeystoreCacheController(prov.getKeystoreCacheController());

        return instance;
    }


    /**
     * Null is rejected here so every later call can use impl without checking.
     */
    SKSKeystoreCacheController(SKSKeystoreCacheControllerSpi spi) {
        if (spi == null)
            throw new IllegalArgumentException("Implementation parameter has illegal value: null");

        impl = spi;
        state = STATES.NOT_INITED;
    }



    /**
     * the first function to give key for caching. here can be some processes for functionality and backup.
     */
    public SKSCachedKeystore loadKeystoreToCache(KeyStoreSpi keystore, String storepath, char[] pswd, IMPORT_KEY_MODE importMode) {
        SKSCachedKeystore r = null;

        if (state == STATES.NOT_INITED) {
            // The state moves only after impl returns. If impl throws, the state stays NOT_INITED
            // and the load can be tried again.
            r = impl.loadKeystoreToCache(keystore, storepath, pswd, importMode);
            state = STATES.KEY_LOADED_2CACHE;
        } else {
            throw new IllegalStateException("Keystore has been loaded to cache already");
        }

        return r;
    }

    /**
     * the second function, which gives provider where we need to get cached key. it must start processes for doing it.
     */
    public void loadCachedKey(SKSProvider curProv) throws SKSException {
        if (state == STATES.KEY_LOADED_2CACHE) {
            impl.loadCachedKey(curProv);
            state = STATES.CACHED_KEY_LOADED_2PROVCONTAINER;
        } else {
            throw new IllegalStateException((state == STATES.CACHED_KEY_LOADED_2PROVCONTAINER)
                    ? "Keystore usually loaded to provider's container"
                    : "Keystore didn't load to cache");
        }
    }

    /**
     * the third (last) function to finish key processes, if it needs        (final work with key)
     */
    public void unloadCachedKey() throws SKSException {
        if (state == STATES.CACHED_KEY_LOADED_2PROVCONTAINER) {
            impl.unloadCachedKey();
            // Going back to KEY_LOADED_2CACHE lets loadCachedKey run again without reloading the
            // keystore.
            state = STATES.KEY_LOADED_2CACHE;
        } else {
            throw new IllegalStateException("Keystore didn't load to provider's container");
        }
    }


    /**
     * here we clean all data after work, doing backup or whatever
     * changing machine states
     */
    public void clean() throws SKSException {
        // Does nothing when nothing was loaded.
        if (state.compareTo(STATES.NOT_INITED) > 0) {

            // Unloads before impl.clean. If the unload throws, impl.clean is skipped and the state
            // is kept.
            if (state == STATES.CACHED_KEY_LOADED_2PROVCONTAINER)
                unloadCachedKey();

            impl.clean();
            state = STATES.NOT_INITED;
        }
    }
}
