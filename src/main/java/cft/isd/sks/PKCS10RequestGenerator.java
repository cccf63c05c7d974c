package cft.isd.sks;

import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.req.PKCS10Request;
import cft.isd.security.sks.spec.SKSAlgorithmParameterSpec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

/**
 * Makes a new key pair on an SKS provider and the PKCS#10 request for it; where the key is kept
 * depends on the kind of store.
 */
public abstract class PKCS10RequestGenerator {

    protected final SKSProvider provider;

    protected PKCS10RequestGenerator(SKSProvider provider) {
        this.provider = provider;
    }

    /**
     * @param alg       key algorithm, "RSA" or "GOST3410"
     * @param paramSpec key usage and size
     * @param reqInfo   subject and extensions of the request
     * @param param     the store the new key goes to
     */
    public PKCS10Request generate(String alg, SKSAlgorithmParameterSpec paramSpec, CertificateRequestInfo reqInfo,
                                  KeyStore.LoadStoreParameter param) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, provider);
        generator.initialize(paramSpec);
        KeyPair pair = generator.generateKeyPair();
        PKCS10Request request = new PKCS10Request(pair.getPublic(), pair.getPrivate(), reqInfo);
        store(paramSpec.getKeyUsage(), param);
        return request;
    }

    protected abstract void store(int keyUsage, KeyStore.LoadStoreParameter param) throws GeneralSecurityException, IOException;
}
