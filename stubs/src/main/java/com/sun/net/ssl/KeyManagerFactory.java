/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: the factory of
 * javax.net.ssl, giving its X.509 key managers under the old interface.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public class KeyManagerFactory {
    private final javax.net.ssl.KeyManagerFactory factory;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
        this.factory = factory;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        factory.init(ks, password);
    }

    public KeyManager[] getKeyManagers() {
        javax.net.ssl.KeyManager[] kms = factory.getKeyManagers();
        KeyManager[] result = new KeyManager[kms.length];
        for (int i = 0; i < kms.length; i++) {
            // A key manager that is not a javax.net.ssl.X509KeyManager throws ClassCastException
            // at this cast, whereas the JDK's old API left such managers out of the returned
            // array.
            final javax.net.ssl.X509KeyManager km = (javax.net.ssl.X509KeyManager) kms[i];
            result[i] = new X509KeyManager() {
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return km.getClientAliases(keyType, issuers);
                }

                public String chooseClientAlias(String keyType, Principal[] issuers) {
                    return km.chooseClientAlias(new String[] {keyType}, issuers, null);
                }

                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return km.getServerAliases(keyType, issuers);
                }

                public String chooseServerAlias(String keyType, Principal[] issuers) {
                    return km.chooseServerAlias(keyType, issuers, null);
                }

                public X509Certificate[] getCertificateChain(String alias) {
                    return km.getCertificateChain(alias);
                }

                public PrivateKey getPrivateKey(String alias) {
                    return km.getPrivateKey(alias);
                }
            };
        }
        return result;
    }
}
