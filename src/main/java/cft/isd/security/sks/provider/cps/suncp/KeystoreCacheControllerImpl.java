/*
 * Cache controller for the Sun-based provider: initKey wraps the key store, together with the
 * inherited provider and context, in this package's CachedPrivateKey.
 */
package cft.isd.security.sks.provider.cps.suncp;

import cft.isd.security.sks.keystore.cache.KeystoreCacheControllerSpiImpl;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;
import cft.isd.security.sks.provider.service.ProviderEngine;

import java.security.KeyStoreSpi;

public final class KeystoreCacheControllerImpl extends KeystoreCacheControllerSpiImpl {

  @Override
  public SKSCachedPrivateKey initKey(KeyStoreSpi keystore) {
    return new CachedPrivateKey(prov, ctx, keystore);
  }

  /**
   * Package-private, so it is reached through Provider.getKeystoreCacheController.
   */
  KeystoreCacheControllerImpl(ProviderEngine p) {
    super(p);
  }

}
