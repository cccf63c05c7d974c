/*
 * Stand-in for MindTerm SSH2Signature, which no registry serves: holds the key pair that public
 * key authentication signs with.
 */
package com.mindbright.ssh2;

import java.security.PrivateKey;
import java.security.PublicKey;

public class SSH2Signature {
    private final String algorithmName;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    private SSH2Signature(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public static SSH2Signature getInstance(String algorithmName) throws SSH2Exception {
        if (!"ssh-rsa".equals(algorithmName) && !"ssh-dss".equals(algorithmName))
            throw new SSH2Exception("Unknown signature algorithm " + algorithmName);
        return new SSH2Signature(algorithmName);
    }

    public void initSign(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }
}
