/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: the HTTPS
 * connection type of the old API; its default socket factory is the one of
 * javax.net.ssl.HttpsURLConnection. Java 17's https: connections are not of this type.
 */
package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public abstract class HttpsURLConnection extends HttpURLConnection {
    protected HttpsURLConnection(URL url) {
        super(url);
    }

    public static void setDefaultSSLSocketFactory(SSLSocketFactory sf) {
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sf);
    }

    public abstract void setSSLSocketFactory(SSLSocketFactory sf);

    public abstract void setHostnameVerifier(HostnameVerifier v);
}
