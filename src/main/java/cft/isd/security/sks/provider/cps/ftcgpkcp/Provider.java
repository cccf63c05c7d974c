/*
 * Registers RSA signing, RSA smart card key generation, a hardware PKCS11 keystore and PKIX path
 * services for the GPK_RSA descriptor, as one shared instance that is created lazily. It has no
 * file keystores: the key base is null and any request for a cache controller is refused.
 */
package cft.isd.security.sks.provider.cps.ftcgpkcp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.EngineWrapperProvider;
import cft.isd.security.sks.keygen.SmartCardKeyPairGenerator;
import cft.isd.security.sks.keystore.SmartCardKeyStore;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.algorithms.KeyPairGeneratorAlgorithm;
import cft.isd.security.sks.provider.algorithms.SignatureAlgorithm;
import cft.isd.security.sks.provider.service.SKSSignatureSpi;

@SuppressWarnings("unchecked")
public final class Provider extends EngineWrapperProvider
{
    /**
     * Synchronized lazy creation, so every caller shares this class's single instance.
     */
    public static synchronized Provider newInstance()
    {
        if (_inst == null)
        {
            _inst = new Provider();
        }
        return _inst;
    }

    //**********************************************************************

    @Override
    protected void setup()
    {
        // signature
        addService(SignatureAlgorithm.RSA, SKSSignatureSpi.class);

        // keypairgenerator for smart cards
        addService(KeyPairGeneratorAlgorithm.RSA, SmartCardKeyPairGenerator.RSAonPKCS11.class);

        // keystore
        addService("KeyStore", "PKCS11", SmartCardKeyStore.class);
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS11"), "Hardware");

        // path builder & validator
        addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
        addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
    }

    @Override
    public String getKeyBase(boolean update)
    {
        // With a null base, getKeystoreFile returns null for every input.
        return null;
    }

    @Override
    public SKSKeystoreCacheControllerSpi getKeystoreCacheController()
    {
        // Always throws, so callers must not ask this provider for a cache controller.
        throw new UnsupportedOperationException("It will never be supported.");
    }

    //**********************************************************************

    private Provider()
    {
        super(SKS_PROVIDER.GPK_RSA);
        // Assigned after the super call because it is an inherited field.
        DEFAULT_CONTAINER_NAME = "1";
    }

    private static Provider _inst;
}
