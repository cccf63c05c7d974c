package com.taltavia.tools.security;

/**
 * SSL context stub.
 * 
 */
public class SslContextStub {
    /**
     * Default Java KeyStore type.
     */
    private static final String DEFAULT_KEY_STORE_TYPE = "JKS";

    /**
     * private key store.
     */
    private String sslKeyStore;

    /**
     * private key store password.
     */
    private char[] sslKeyStorePassword;

    /**
     * private key entry password.
     */
    private char[] sslKeyPassword;

    /**
     * trust store.
     */
    private String sslTrustStore;

    /**
     * trust santore password.
     */
    private char[] sslTrustStorePassword;

    /**
     * private key store type.
     */
    private String keyStoreType;

    /**
     * Ctor.
     * 
     * @param sslKeyStore
     *            private key store.
     * @param sslKeyStorePassword
     *            private key store password.
     * @param sslKeyPassword
     *            private key entry password.
     * @param sslTrustStore
     *            trust store.
     * @param sslTrustStorePassword
     *            trust santore password.
     */
    public SslContextStub(final String sslKeyStore,
                          final char[] sslKeyStorePassword,
                          final char[] sslKeyPassword,
                          final String sslTrustStore,
                          final char[] sslTrustStorePassword) {
        // set data
        this.sslKeyPassword = sslKeyPassword;
        this.sslKeyStore = sslKeyStore;
        this.sslKeyStorePassword = sslKeyStorePassword;
        this.sslTrustStore = sslTrustStore;
        this.sslTrustStorePassword = sslTrustStorePassword;
        this.keyStoreType = SslContextStub.DEFAULT_KEY_STORE_TYPE;

        if ((sslKeyPassword == null || sslKeyStore == null
                || sslKeyStorePassword == null || sslTrustStore == null || sslTrustStorePassword == null)
                == true) {
            StringBuffer sb = new StringBuffer();
            sb
                    .append("SslContext error : invalid argumets: sslKeyPassword=");
            sb.append((sslKeyPassword == null) ? "null" : "***");
            sb.append(", sslKeyStore='").append(sslKeyStore).append("'");
            sb.append(", sslKeyStorePassword=");
            sb.append((sslKeyStorePassword == null) ? "null" : "***");
            sb.append(", sslTrustStore='").append(sslTrustStore).append("'");
            sb.append(", sslTrustStorePassword=");
            sb.append((sslTrustStorePassword == null) ? "null" : "***");

            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * Gets private key store type.
     * 
     * @return private key store type.
     */
    public String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * Sets private key store type.
     * 
     * @param keyStoreType
     *            private key store type.
     */
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /**
     * Gets private key entry password.
     * 
     * @return private key entry password.
     */
    public char[] getSslKeyPassword() {
        return sslKeyPassword;
    }

    /**
     * Gets private key store.
     * 
     * @return private key store.
     */
    public String getSslKeyStore() {
        return sslKeyStore;
    }

    /**
     * Gets private key store password.
     * 
     * @return private key store password.
     */
    public char[] getSslKeyStorePassword() {
        return sslKeyStorePassword;
    }

    /**
     * Gets trust store.
     * 
     * @return trust store.
     */
    public String getSslTrustStore() {
        return sslTrustStore;
    }

    /**
     * Gets trust store password.
     * 
     * @return trust store password.
     */
    public char[] getSslTrustStorePassword() {
        return sslTrustStorePassword;
    }

    /**
     * Returns the identifying class version.
     * 
     * @return the identifying class version.
     */
    public static String classVersion() {
        return
                "$Id: SslContextStub.java,v 1.2 2006/08/08 10:57:44 dev2 Exp $";
    }
}
