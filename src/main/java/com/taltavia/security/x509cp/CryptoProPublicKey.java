package com.taltavia.security.x509cp;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * CryptoPro public key: the signer certificate, whose DER encoding the provider-ftc library
 * verifies with.
 */
public class CryptoProPublicKey implements PublicKey {

    private final byte[] certificate;

    public CryptoProPublicKey(Certificate cert) throws CertificateEncodingException {
        this.certificate = cert.getEncoded();
    }

    public String getAlgorithm() {
        return "CryptoPro";
    }

    public String getFormat() {
        return "CERTIFICATE";
    }

    /**
     * The X509 certificate in DER format.
     */
    public byte[] getEncoded() {
        return this.certificate;
    }

    public String toString() {
        return "CryptoProPublicKey [algorithm=" + getAlgorithm() + ", format=" + getFormat() + "]";
    }
}
