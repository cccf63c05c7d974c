/*
 * Stand-in for an HTTPS connection class of the old JSSE, which Java 17 no longer has: the type
 * only, as no https: URL of Java 17 opens one.
 */
package com.sun.net.ssl.internal.www.protocol.https;

import java.net.URL;

public abstract class HttpsURLConnection extends com.sun.net.ssl.HttpsURLConnection {
    protected HttpsURLConnection(URL url) {
        super(url);
    }
}
