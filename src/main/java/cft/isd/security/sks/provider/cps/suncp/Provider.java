/*
 * Registers a single shared RSA provider whose engine is SunWrapperProvider, so the crypto runs
 * in-process through the JDK and BouncyCastle. Its service table matches the MS RSA provider: RSA
 * signature, an RSA key-pair generator to PKCS12, a software PKCS12 key store and PKIX path
 * building and validation. newInstance creates the one instance lazily.
 */
package cft.isd.security.sks.provider.cps.suncp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.keygen.FileKeyPairGenerator;
import cft.isd.security.sks.keystore.PKCS12KeyStore;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.algorithms.KeyPairGeneratorAlgorithm;
import cft.isd.security.sks.provider.algorithms.SignatureAlgorithm;
import cft.isd.security.sks.provider.service.SKSSignatureSpi;

public final class Provider extends SunWrapperProvider {
  private static Provider _inst;

  /**
   * Synchronized so that concurrent first calls cannot create two instances.
   */
  public synchronized static Provider newInstance() {
    if (_inst == null) _inst = new Provider();
    return _inst;
  }

  private Provider() {
    super(SKS_PROVIDER.SUN);
    DEFAULT_CONTAINER_NAME = "1";
  }

  @Override
  protected void setup() {
    addService(SignatureAlgorithm.RSA, SKSSignatureSpi.class);
    addService(KeyPairGeneratorAlgorithm.RSA, FileKeyPairGenerator.RSAonPKCS12.class);
    addService("KeyStore", "PKCS12", PKCS12KeyStore.class);
    addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS12"), "Software");
    addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
    addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
  }

  @Override
  public String getKeyBase(boolean update) {
    // Key base name: "newkey" when update is true and "prv_key" otherwise.
    return update ? "newkey" : "prv_key";
  }

  @Override
  public SKSKeystoreCacheControllerSpi getKeystoreCacheController() {
    // A fresh controller on each call, bound to this provider.
    return new KeystoreCacheControllerImpl(this);
  }

}
