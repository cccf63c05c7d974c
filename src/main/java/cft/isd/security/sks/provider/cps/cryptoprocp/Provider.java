/*
 * Registers the GOST algorithms for the CPRO2 descriptor: three digests, one signature, key pair
 * generators for smart cards and for files, PKCS11 and PKCS12 keystores, and PKIX path building
 * and validation. A single instance is created lazily and then shared. Keystore files are named
 * from the cp_prv_key base, or from cp_newkey for updates, and no keystore cache controller is
 * supplied.
 */
package cft.isd.security.sks.provider.cps.cryptoprocp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.EngineWrapperProvider;
import cft.isd.security.sks.keygen.FileKeyPairGenerator;
import cft.isd.security.sks.keygen.SmartCardKeyPairGenerator;
import cft.isd.security.sks.keystore.PKCS12KeyStore;
import cft.isd.security.sks.keystore.SmartCardKeyStore;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;
import cft.isd.security.sks.provider.algorithms.DigestAlgorithm;
import cft.isd.security.sks.provider.algorithms.KeyPairGeneratorAlgorithm;
import cft.isd.security.sks.provider.algorithms.SignatureAlgorithm;
import cft.isd.security.sks.provider.service.SKSMessageDigestSpi;
import cft.isd.security.sks.provider.service.SKSSignatureSpi;

@SuppressWarnings("unchecked")
public final class Provider extends EngineWrapperProvider
{
    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return the
     * same object.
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
        // message digest
        addService(DigestAlgorithm.GOST_R3411, SKSMessageDigestSpi.GostR3411.class);
        addService(DigestAlgorithm.GOST_R3411_2012_256, SKSMessageDigestSpi.GostR3411_2012_256.class);
        addService(DigestAlgorithm.GOST_R3411_2012_512, SKSMessageDigestSpi.GostR3411_2012_512.class);

        //signature
        addService(SignatureAlgorithm.GOST, SKSSignatureSpi.class);

        // keypairgenerator for smart cards
        addService(KeyPairGeneratorAlgorithm.GOST3410, SmartCardKeyPairGenerator.GOST3410onPKCS11.class);
        addService(KeyPairGeneratorAlgorithm.GOST3410_2012, SmartCardKeyPairGenerator.GOST34102012onPKCS11.class);

        // keypairgenerator for files
        addService(KeyPairGeneratorAlgorithm.GOST3410, FileKeyPairGenerator.GOST3410onPKCS12.class);
        addService(KeyPairGeneratorAlgorithm.GOST3410_2012, FileKeyPairGenerator.GOST34102012onPKCS12.class);

        // keystore
        addService("KeyStore", "PKCS11", SmartCardKeyStore.class);
        // Marks the keystore as hardware-backed; addAlgorithm throws if this attribute is already
        // present.
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS11"), "Hardware");

        addService("KeyStore", "PKCS12", PKCS12KeyStore.class);
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS12"), "Software");

        // path builder & validator
        addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
        // The path builder is registered above as a plain property that names its class, while the
        // validator goes through SKSService and its Provider constructor.
        addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
    }

    @Override
    public String getKeyBase(boolean update)
    {
        // Example: getKeystoreFile(false, dir, false) gives dir/cp_prv_keyc.pfx, and with update
        // set it gives dir/cp_newkeyc.pfx.
        return update ? "cp_newkey" : "cp_prv_key";
    }

    @Override
    public SKSKeystoreCacheControllerSpi getKeystoreCacheController()
    {
        // There is no cache controller for this provider, so callers get null.
        return null;
    }

    //**********************************************************************

    private Provider()
    {
        super(SKS_PROVIDER.CPRO2);
        // Set after the super call because it is an inherited field; here the default container is
        // named 1.
        DEFAULT_CONTAINER_NAME = "1";
    }

    private static Provider _inst;
}
