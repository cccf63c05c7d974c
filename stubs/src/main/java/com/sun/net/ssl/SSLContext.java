/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: the SSL context of
 * javax.net.ssl, taking key and trust managers of the old interfaces.
 */
package com.sun.net.ssl;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;

public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        javax.net.ssl.KeyManager[] kms = null;
        if (km != null) {
            kms = new javax.net.ssl.KeyManager[km.length];
            // An old key manager that is not an X509KeyManager throws ClassCastException here,
            // whereas the JDK's old SSLContext passed javax.net.ssl managers through unwrapped and
            // dropped other kinds.
            for (int i = 0; i < km.length; i++)
                kms[i] = keyManager((X509KeyManager) km[i]);
        }
        javax.net.ssl.TrustManager[] tms = null;
        if (tm != null) {
            tms = new javax.net.ssl.TrustManager[tm.length];
            // Trust managers are cast the same way, so an unknown kind throws here, where the
            // JDK's old SSLContext passed javax.net.ssl ones through and dropped the rest.
            for (int i = 0; i < tm.length; i++)
                tms[i] = trustManager((X509TrustManager) tm[i]);
        }
        context.init(kms, tms, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    private static javax.net.ssl.KeyManager keyManager(final X509KeyManager km) {
        return new X509ExtendedKeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return km.getClientAliases(keyType, issuers);
            }

            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                for (int i = 0; i < keyTypes.length; i++) {
                    String alias = km.chooseClientAlias(keyTypes[i], issuers);
                    if (alias != null)
                        return alias;
                }
                return null;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return km.getServerAliases(keyType, issuers);
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return km.chooseServerAlias(keyType, issuers);
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return km.getCertificateChain(alias);
            }

            public PrivateKey getPrivateKey(String alias) {
                return km.getPrivateKey(alias);
            }
        };
    }

    private static javax.net.ssl.TrustManager trustManager(final X509TrustManager tm) {
        return new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!tm.isClientTrusted(chain))
                    throw new CertificateException("Client certificate is not trusted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!tm.isServerTrusted(chain))
                    throw new CertificateException("Server certificate is not trusted");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return tm.getAcceptedIssuers();
            }
        };
    }
}
