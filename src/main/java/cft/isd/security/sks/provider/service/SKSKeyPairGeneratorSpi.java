package cft.isd.security.sks.provider.service;

import cft.isd.security.sks.spec.SKSAlgorithmParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.log4j.Logger;

/*
 * Provider class supported Key Pair Generator Service Provider Interface
 */
public abstract class SKSKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
    protected static final String con1 = "1";
    protected static final String con2 = "2";

    protected ProviderEngine prov;
    protected String algorithm;
    protected boolean inited;
    protected int keyUsage;
    protected int keySize;

    private Logger log = Logger.getLogger(SKSKeyPairGeneratorSpi.class.getName());

    /**
     * Constructs a new SKSKeyPairGeneratorSpi instance
     *
     * @param provider  provider instance
     * @param algorithm algorithm name
     */
    public SKSKeyPairGeneratorSpi(Provider provider, String algorithm) {
        // The provider must be a ProviderEngine, otherwise construction fails with
        // ClassCastException.
        this.prov = (ProviderEngine) provider;
        this.algorithm = algorithm;
        this.inited = false;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        // Only spec-based initialization is accepted, so keyUsage and keySize always come from an
        // SKSAlgorithmParameterSpec.
        throw new UnsupportedOperationException("It will never be supported.");
    }

    /**
     * Inits the keypair generator, using the keyUsage and keySize for all
     * subsequent operations
     *
     * @param params holder of keyUsage and keySize
     * @param random source of randomness for this generator (ignored)
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A null spec gives IllegalArgumentException and a foreign type gives
        // InvalidAlgorithmParameterException. In both cases the earlier settings stay.
        if (params == null) {
            throw new IllegalArgumentException("AlgorithmParameterSpec parameter has illegal value: null");
        }
        if (!(params instanceof SKSAlgorithmParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters holder is not instance of expected class, " + params.getClass().getName());
        }
        SKSAlgorithmParameterSpec sksParams = (SKSAlgorithmParameterSpec) params;
        this.keyUsage = sksParams.getKeyUsage();
        this.keySize = sksParams.getKeySize();
        this.inited = true;
    }

    /**
     * Generates a keypair using the keyUsage and keySize values passed
     * during initialize
     *
     * @return generated privateKey and publicKey
     */
    @Override
    public KeyPair generateKeyPair() {
        // The generator stays inited after a call, so repeated calls reuse the same keyUsage and
        // keySize.
        if (!inited) {
            throw new IllegalStateException("KeyPairGenerator engine not inited");
        }
        if (log.isDebugEnabled()) {
            log.debug("generate key pair " + keyUsage + " " + keySize);
        }
        engineGenerateKeyPair();
        // The pair is read back from the provider after engineGenerateKeyPair. This class keeps no
        // key material.
        return new KeyPair(prov.getNewPublicKey(), prov.getNewPrivateKey());
    }

    /**
     * Generate KeyPair for saving by provider
     */
    abstract protected void engineGenerateKeyPair();
}
