package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.base.SKSCtx;
import cft.isd.security.sks.base.SKSCtxFactory;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.provider.service.ProviderEngine;

import java.security.KeyStoreSpi;
import java.security.cert.X509Certificate;

/**
 * default implementation of interface for cache usage
 * <p>
 *     so if we want to use some another implementation we need only write own <i>impl</i> and change digital id controller
 *     at {@link cft.isd.security.sks.provider.SKSProvider}
 */
public abstract class KeystoreCacheControllerSpiImpl implements SKSKeystoreCacheControllerSpi {
    /**
     * Not read by any method of this class.
     */
    private final String containerName = "3";
    protected ProviderEngine prov;
    protected SKSCtx ctx;
    private ProviderEngine mainProv;
    private SKSCtx mainCtx;

    private SKSCachedPrivateKey key;


    //--------------------------- IMPLEMENTATION-DEPENDED ------------------------------//

    public abstract SKSCachedPrivateKey initKey(KeyStoreSpi keystore);


    //----------------------------------------------------------------------------------//
    protected KeystoreCacheControllerSpiImpl(ProviderEngine provider) {
        // The provider is kept as given; each instance gets its own context from SKSCtxFactory.
        prov = provider;

        ctx = SKSCtxFactory.newInstance();
    }


    @Override
    public SKSCachedKeystore loadKeystoreToCache(KeyStoreSpi keystore, String storepath, char[] pswd, IMPORT_KEY_MODE importMode) {

        X509Certificate cer = null;

        // Uses this controller's own engine context, before the subclass builds the key.
        if (ctx == null) {
            ctx = SKSCtxFactory.newInstance();
        }
        cft.isd.security.sks.engine.Engine.getFunContext(ctx.getEngineCtx());

        // The key is kept so that loadCachedKey and unloadCachedKey can reach its context. Those
        // calls need this method to have run first.
        key =  initKey(keystore);
        return new SKSCachedKeystore(key, cer);
    }

    @Override
    public void loadCachedKey(SKSProvider curProv) throws SKSException {
        // curProv must be a ProviderEngine, or this cast throws ClassCastException.
        mainProv = (ProviderEngine)curProv;
        cft.isd.security.sks.engine.Engine.setFunContext(key.getContext().getEngineCtx());
    }

    @Override
    public void unloadCachedKey() throws SKSException {
        // The function context id is set to 0 before the context goes back to
        // Engine.getFunContext.
        key.getContext().getEngineCtx().setFunCtxId(0);
        cft.isd.security.sks.engine.Engine.getFunContext(key.getContext().getEngineCtx());
        this.mainProv = null;
        this.mainCtx = null;
    }

    @Override
    public void clean() throws SKSException {
        // Drops the key and its context. The provider stays, as the next load builds its key on it.
        // SKSKeystoreCacheController calls this only from a loaded state.
        key = null;
        ctx = null;
    }
}
