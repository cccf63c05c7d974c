/*
 * A PrivateKey that carries no key material, only the provider, context and key store through
 * which a key store cache reaches the real key for the Sun-based RSA provider. Its algorithm and
 * format both report a fixed marker string, and it has no encoding.
 */
package cft.isd.security.sks.provider.cps.suncp;

import cft.isd.security.sks.base.SKSCtx;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStoreSpi;
import java.security.PrivateKey;

final class CachedPrivateKey implements PrivateKey, SKSCachedPrivateKey {
  private SKSProvider prov;
  private SKSCtx ctx;
  private KeyStoreSpi store;

  /**
   * Null checks run in parameter order, so the first null argument is the one named in the
   * exception.
   */
  CachedPrivateKey(SKSProvider prov, SKSCtx ctx, KeyStoreSpi store) {
    if (prov == null) throw new IllegalArgumentException("Provider parameter has illegal value: null");
    this.prov = prov;
    if (ctx == null) throw new IllegalArgumentException("Context parameter has illegal value: null");
    this.ctx = ctx;
    if (store == null) throw new IllegalArgumentException("Keystore parameter has illegal value: null");
    this.store = store;
  }

  @Override
  public String getAlgorithm() {
    return "SKS_SUN_RSA_CACHED_PRIVATE_KEY";
  }

  @Override
  public String getFormat() {
    return "SKS_SUN_RSA_CACHED_PRIVATE_KEY";
  }

  @Override
  public byte[] getEncoded() {
    // No key bytes are held, so there is nothing to encode.
    return null;
  }

  @Override
  public SKSProvider getProvider() {
    return prov;
  }

  @Override
  public SKSCtx getContext() {
    return ctx;
  }

  @Override
  public KeyStoreSpi getKeyStoreSpi() {
    return store;
  }

}
