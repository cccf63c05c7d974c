package com.taltavia.tools.security;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Stub that keeps private key and certificate extracted from java keystore.
 * (see {@link KeyStoreAccess#load(String)}).
 *
 */
public class PrivateKeyStub {
    /**
     * Private key.
     */
    private PrivateKey privateKey;

    /**
     * Certificate.
     */
    private Certificate certificate;

    /**
     * Ctor.
     *
     * @param privateKey private key.
     * @param certificate certificate.
     */
    public PrivateKeyStub(PrivateKey privateKey, Certificate certificate) {
        super();
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * Gets private key.
     *
     * @return private key.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Gets certificate.
     *
     * @return certificate.
     */
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the identifying class version.
     *
     * @return the identifying class version.
     */
    public static String classVersion() {
        return
                "$Id: PrivateKeyStub.java,v 1.1 2005/07/11 09:18:05 dev2 Exp $";
    }


    /**
     * @see Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PrivateKeyStub{");
        sb.append("privateKey=").append(privateKey == null ? null : privateKey.getAlgorithm());
        sb.append(", certificate=").append(certificate);
        sb.append("}");

        return sb.toString();
    }
}
