/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: the old host name
 * check of HTTPS connections.
 */
package com.sun.net.ssl;

public interface HostnameVerifier {
    boolean verify(String urlHostname, String certHostname);
}
