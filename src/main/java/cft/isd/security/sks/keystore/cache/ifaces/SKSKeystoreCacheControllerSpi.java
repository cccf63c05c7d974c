package cft.isd.security.sks.keystore.cache.ifaces;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.keystore.cache.SKSCachedKeystore;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStoreSpi;

/**
 * interface for work with cached keys of some token in local storage or remotely
 */
public interface SKSKeystoreCacheControllerSpi {


    //functions for caching key SKS

    SKSCachedKeystore loadKeystoreToCache(KeyStoreSpi keystore, String storepath, char[] pswd, IMPORT_KEY_MODE importMode);



    //functions for using / clean up key SKS

    void loadCachedKey(SKSProvider curProv) throws SKSException;

    /**
     * The controller calls this only after loadCachedKey succeeded, including from clean.
     */
    void unloadCachedKey() throws SKSException;

    /**
     * Called only after a keystore was cached. The controller is back in NOT_INITED afterwards.
     */
    void clean() throws SKSException;
}
