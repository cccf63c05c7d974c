package com.taltavia.tools.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Java KeyStore access.
 * 
 */
public class KeyStoreAccess implements SecureConstants {
    /**
     * jks.store file.
     */
    private File jksStore;

    /**
     * jks.store password.
     */
    private char[] jksPassword;

    /**
     * jks.store.pin.
     */
    private char[] jksPin;

    /**
     * Private key alias used on a lookup into the keystore (default is
     * 'ftc_0000000000_x').
     */
    private String privateKeyAlias = FTC_PRIVATE_KEY_ALIAS;

    /**
     * Ctor.
     * 
     * @param jksStore
     *            jsk store.
     * @param jksPassword
     *            java keystore password.
     * @param jksPin
     *            java keystore PIN.
     */
    public KeyStoreAccess(final File jksStore, final char[] jksPassword,
                          final char[] jksPin) {
        // validate jks store
        if (jksStore.exists() == false) {
            throw new IllegalArgumentException("Can't find JKS store "
                    + jksStore);
        }

        // validate jks store password
        if (jksPassword == null) {
            throw new IllegalArgumentException("jks.store password is null");
        }

        // validate jks store pin
        if (jksPin == null) {
            throw new IllegalArgumentException("jks.store pin is null");
        }

        this.jksStore = jksStore;
        this.jksPassword = jksPassword;
        this.jksPin = jksPin;
    }

    /**
     * Ctor.
     * 
     * @param jksStore
     *            jsk store.
     * @param jksPassword
     *            java keystore password.
     * @param jksPin
     *            java keystore PIN.
     * @param alias
     *            private key alias.
     */
    public KeyStoreAccess(final File jksStore, final char[] jksPassword,
                          final char[] jksPin, final String alias) {
        this(jksStore, jksPassword, jksPin);
        this.privateKeyAlias = alias;
    }

    /**
     * Gets jsk store.
     * 
     * @return jsk store.
     */
    public File getJksStore() {
        return jksStore;
    }

    /**
     * Gets jks store password.
     * 
     * @return jks store password.
     */
    public char[] getJksPassword() {
        return jksPassword;
    }

    /**
     * Gets jks store PIN.
     * 
     * @return jks store PIN.
     */
    public char[] getJksPin() {
        return jksPin;
    }

    /**
     * Gets private key alias.
     * 
     * @return private key alias.
     */
    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    /**
     * Picks up jks store and loads keys.
     * 
     * @param jksType
     *            store type (as for JKS).
     * @return private key stub (see {@link PrivateKeyStub}).
     * @throws IOException
     *             I/O error.
     * @throws GeneralSecurityException
     *             security error.
     */
    public PrivateKeyStub load(final String jksType) throws IOException,
            GeneralSecurityException {
        // create keystore
        KeyStore keystore = KeyStore.getInstance(jksType);

        // load keystore from file
        FileInputStream fis = new FileInputStream(getJksStore());
        try {
            // load store
            keystore.load(fis, getJksPassword());
        } finally {
            // close input stream
            fis.close();
        }

        // get private key from keystore
        PrivateKey priKey = (PrivateKey) keystore.getKey(getPrivateKeyAlias(),
                getJksPin());

        // get certificate from keystore
        Certificate cert = keystore.getCertificate(getPrivateKeyAlias());

        return new PrivateKeyStub(priKey, (X509Certificate) cert);
    }

    /**
     * Returns the identifying class version.
     * 
     * @return the identifying class version.
     */
    public static String classVersion() {
        return
                "$Id: KeyStoreAccess.java,v 1.3 2007/06/06 09:50:40 dev1 Exp $";
    }

    /**
     * Test code.
     * 
     * @param args
     *            the command line arguments.
     * @throws Exception
     *             error.
     */
    public static void main(final String args[]) throws Exception {
        KeyStoreAccess ksa = new KeyStoreAccess(new File("jks.store"),
                "changeit".toCharArray(), "changeit".toCharArray());
        System.out.println(ksa.load("JKS"));
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("KeyStoreAccess{");
        sb.append("jksStore=").append(jksStore);
        sb.append(", jksPassword=").append((Object) jksPassword);
        sb.append(", jksPin=").append((Object) jksPin);
        sb.append("}");

        return sb.toString();
    }
}
