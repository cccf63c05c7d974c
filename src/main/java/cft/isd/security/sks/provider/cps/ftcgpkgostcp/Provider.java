/*
 * Registers a single shared GOST security provider backed by a PKCS#11 hardware key store. It adds
 * three GOST digest variants, a GOST signature, two GOST key-pair generators, the key store and
 * PKIX certificate path building and validation. newInstance creates the one instance lazily, and
 * setup is the hook that fills in the service table. This provider has no key base name and offers
 * no key store cache controller.
 */
package cft.isd.security.sks.provider.cps.ftcgpkgostcp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.EngineWrapperProvider;
import cft.isd.security.sks.keygen.SmartCardKeyPairGenerator;
import cft.isd.security.sks.keystore.SmartCardKeyStore;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.algorithms.DigestAlgorithm;
import cft.isd.security.sks.provider.algorithms.KeyPairGeneratorAlgorithm;
import cft.isd.security.sks.provider.algorithms.SignatureAlgorithm;
import cft.isd.security.sks.provider.service.SKSMessageDigestSpi;
import cft.isd.security.sks.provider.service.SKSSignatureSpi;

public final class Provider extends EngineWrapperProvider {
  /**
   * Single shared instance, created on the first newInstance call and returned by every later
   * call.
   */
  private static Provider _inst;

  /**
   * Synchronized so that two threads making the first call at the same time cannot each construct
   * an instance.
   */
  public synchronized static Provider newInstance() {
    if (_inst == null) _inst = new Provider();
    return _inst;
  }

  private Provider() {
    super(SKS_PROVIDER.GPK_GOST);
    // Sets the inherited default container name for this provider to "1".
    DEFAULT_CONTAINER_NAME = "1";
  }

  @Override
  protected void setup() {
    addService(DigestAlgorithm.GOST_R3411, SKSMessageDigestSpi.GostR3411.class);
    addService(DigestAlgorithm.GOST_R3411_2012_256, SKSMessageDigestSpi.GostR3411_2012_256.class);
    addService(DigestAlgorithm.GOST_R3411_2012_512, SKSMessageDigestSpi.GostR3411_2012_512.class);
    addService(SignatureAlgorithm.GOST, SKSSignatureSpi.class);
    addService(KeyPairGeneratorAlgorithm.GOST3410, SmartCardKeyPairGenerator.GOST3410onPKCS11.class);
    addService(KeyPairGeneratorAlgorithm.GOST3410_2012, SmartCardKeyPairGenerator.GOST34102012onPKCS11.class);
    addService("KeyStore", "PKCS11", SmartCardKeyStore.class);
    // The formatted key is "KeyStore.PKCS11 ImplementedIn", and its value records that the key
    // store lives in hardware.
    addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS11"), "Hardware");
    // The builder is registered as a plain class-name property, while the validator on the next
    // line goes through addService with its class.
    addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
    addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
  }

  @Override
  public String getKeyBase(boolean update) {
    // This provider has no key base name, so callers always get null.
    return null;
  }

  @Override
  public SKSKeystoreCacheControllerSpi getKeystoreCacheController() {
    // Any attempt to get a cache controller from this provider fails at once.
    throw new UnsupportedOperationException("It will never be supported.");
  }
}
