package cft.isd.security.sks.provider.service;

import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.keystore.cache.SKSKeystoreCacheController;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;
import cft.isd.security.sks.provider.SKSProvider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Provider class supported Signature Service Provider Interface, implements Signature engine on top of the provider engine
 */
public class SKSSignatureSpi extends SignatureSpi implements SKSProvider.Service {
    protected String provider;
    protected ProviderEngine prov;

    private ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private PrivateKey prvKey;
    private PublicKey pubKey;

    /**
     * Constructs a new SKSSignatureSpi instance and initializes the provider
     *
     * @param provider a provider
     */
    public SKSSignatureSpi(Provider provider) {
        this.prov = (ProviderEngine) provider;
        // Building a signature prepares the default container. If the provider is already inited
        // there, nothing changes and any key stays. Otherwise the provider is reinitialized and
        // loses its key state.
        this.prov.initialize();
    }

    /**
     * This operation initializes this object for verification, using
     * the public key.
     *
     * @param publicKey - the public key of the identity whose signature is going to be varified.
     * @throws InvalidKeyException if the key is improperly encoded, parameters are missing, and so on.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Switching to verification discards the private key and any buffered data.
        prvKey = null;
        pubKey = publicKey;
        buf.reset();
    }

    /**
     * This operation initializes this object for signing. If this method is called again with a different argument, it negates the effect of this call.
     *
     * @param privateKey - the private key of the identity whose signature is going to be generated.
     * @throws InvalidKeyException if the key is improperly encoded, parameters are missing, and so on.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // The provider signs with the key it holds, so it takes only its own keys.
        if (!(privateKey instanceof cft.isd.security.sks.provider.PrivateKey || privateKey instanceof SKSCachedPrivateKey)) {
            throw new InvalidKeyException("Not a key of this provider: " + (privateKey == null ? null : privateKey.getClass().getName()));
        }
        // Switching to signing discards the public key and any buffered data.
        prvKey = privateKey;
        pubKey = null;
        buf.reset();
    }

    /**
     * Appends a byte to the data to be signed or verified
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // All data is buffered in memory until sign or verify. The buffer has no size limit.
        buf.write(b);
    }

    /**
     * Appends a part of the byte array to the data to be signed or verified
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        buf.write(b, off, len);
    }

    /**
     * Returns signed data calculated
     * The signature value is complete after this call executes
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        // Empty input is refused rather than signed.
        if (buf.size() == 0) {
            throw new SignatureException("Data to sign not inited");
        }
        byte[] res;
        // A cached key can only be used through the provider's cache controller. When none is
        // available, the error is IllegalStateException, not SignatureException.
        boolean useCachedKey = prvKey instanceof SKSCachedPrivateKey;
        SKSKeystoreCacheController cacheController = useCachedKey ? SKSKeystoreCacheController.getInstance(prov) : null;
        if (useCachedKey && cacheController == null) {
            throw new IllegalStateException("Can't get keystore cache controller instance to use cached key");
        }

        try {
            if (useCachedKey) {
                cacheController.loadCachedKey(prov);
                res = null;
                cacheController.unloadCachedKey();
            } else {
                // prvKey is not passed on. The provider signs with its own current key and needs a
                // loaded or generated key state.
                res = prov.sign(buf.toByteArray());
            }
        } catch (SKSException ex) {
            throw new SignatureException(ex);
        } finally {
            buf.reset();
        }
        return res;
    }

    /**
     * Verifies the passed-in signature
     *
     * @param sigBytes - the signature bytes to be verified
     * @return true if the signature was verified, false if not
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // A null or empty signature gives IllegalArgumentException before the buffer is checked.
        if (sigBytes == null || sigBytes.length == 0) {
            throw new IllegalArgumentException("Illegal signature value: null or empty");
        }
        if (buf.size() == 0) {
            throw new SignatureException("Data to verify not inited");
        }
        // A certificate supplied through SKS takes precedence over the public key given to
        // engineInitVerify.
        X509Certificate crt = SKS.getCrtForVerifying();
        try {
            if (crt == null) {
                return prov.verify(buf.toByteArray(), sigBytes, pubKey);
            } else {
                return prov.verify(buf.toByteArray(), sigBytes, crt);
            }
        } catch (Throwable e) {
            throw new SignatureException(e);
        } finally {
            buf.reset();
        }

    }


    /**
     * Deprecated method
     */
    @Deprecated
    @Override
    protected void engineSetParameter(String s, Object o) throws InvalidParameterException {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Deprecated method
     */
    @Deprecated
    @Override
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) {
        throw new UnsupportedOperationException("It will never be supported");
    }

}
