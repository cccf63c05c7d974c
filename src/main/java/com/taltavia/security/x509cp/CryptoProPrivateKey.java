package com.taltavia.security.x509cp;

import java.security.PrivateKey;

/**
 * CryptoPro private key: holds only the alias of a key kept by the provider-ftc library, no key
 * material.
 */
public class CryptoProPrivateKey implements PrivateKey {

    private final String alias;

    public CryptoProPrivateKey(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getAlgorithm() {
        return "CryptoPro";
    }

    public String getFormat() {
        return "ALIAS";
    }

    /**
     * The toString text, as for the BiCrypt keys: it contains no secret.
     */
    public byte[] getEncoded() {
        return this.toString().getBytes();
    }

    public String toString() {
        return "CryptoProPrivateKey [algorithm=" + getAlgorithm() + ", format=" + getFormat() + ", alias=" + this.alias + "]";
    }
}
