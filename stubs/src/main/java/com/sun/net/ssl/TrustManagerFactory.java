/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: the factory of
 * javax.net.ssl, giving its X.509 trust managers under the old interface.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {
    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks) throws KeyStoreException {
        factory.init(ks);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] tms = factory.getTrustManagers();
        TrustManager[] result = new TrustManager[tms.length];
        for (int i = 0; i < tms.length; i++) {
            // A trust manager that is not a javax.net.ssl.X509TrustManager throws
            // ClassCastException at this cast, whereas the JDK's old API left it out of the
            // returned array.
            final javax.net.ssl.X509TrustManager tm = (javax.net.ssl.X509TrustManager) tms[i];
            result[i] = new X509TrustManager() {
                public boolean isClientTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException e) {
                        return false;
                    }
                }

                public boolean isServerTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException e) {
                        return false;
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return tm.getAcceptedIssuers();
                }
            };
        }
        return result;
    }
}
