/*
 * Stand-in for MindTerm SSH2KeyPairFile, which no registry serves: reads an RSA or DSA private
 * key file in PEM (OpenSSH's traditional or PKCS#8 form, encrypted or not) with BouncyCastle.
 */
package com.mindbright.ssh2;

import java.io.FileReader;
import java.io.IOException;
import java.security.KeyPair;

import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class SSH2KeyPairFile {
    private KeyPair keyPair;

    public void load(String fileName, String password) throws IOException, SSH2Exception {
        PEMParser parser = new PEMParser(new FileReader(fileName));
        try {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (o instanceof PEMEncryptedKeyPair) {
                if (password == null)
                    throw new SSH2Exception("Key file " + fileName + " needs a password");
                o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password.toCharArray()));
            }
            if (o instanceof PEMKeyPair)
                keyPair = converter.getKeyPair((PEMKeyPair) o);
            else
                throw new SSH2Exception("No key pair in " + fileName);
        } finally {
            parser.close();
        }
    }

    /** "ssh-rsa" or "ssh-dss". */
    public String getAlgorithmName() {
        return "RSA".equals(keyPair.getPrivate().getAlgorithm()) ? "ssh-rsa" : "ssh-dss";
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
