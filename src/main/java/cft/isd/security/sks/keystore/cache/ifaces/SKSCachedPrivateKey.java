/*
 * Exposes a cached key's provider, context and keystore SPI; the cache controller switches the
 * engine function context through this context.
 */
package cft.isd.security.sks.keystore.cache.ifaces;

import cft.isd.security.sks.base.SKSCtx;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStoreSpi;

/**
 * it's interface, it's for key representation.
 */
public interface SKSCachedPrivateKey {

    SKSProvider getProvider();
    SKSCtx getContext();
    KeyStoreSpi getKeyStoreSpi();
}
