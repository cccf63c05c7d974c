/*
 * Stand-in for MindTerm SSH2AuthPublicKey, which no registry serves: public key authentication
 * through JSch with the key pair of the signature.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SSH2AuthPublicKey implements SSH2AuthModule {
    private final SSH2Signature signature;

    public SSH2AuthPublicKey(SSH2Signature signature) {
        this.signature = signature;
    }

    /** The private key goes to JSch as an unencrypted PKCS#8 PEM identity. */
    public void apply(JSch jsch, Session session) throws JSchException {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(signature.getPrivateKey().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        jsch.addIdentity(signature.getAlgorithmName(), pem.getBytes(StandardCharsets.US_ASCII), null, null);
    }
}
