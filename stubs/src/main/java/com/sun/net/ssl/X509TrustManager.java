/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: the old X.509 trust
 * manager; SSLContext hands it on to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
