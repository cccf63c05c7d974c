/*
 * Stand-in for the old JSSE API com.sun.net.ssl, which Java 17 no longer has: a key manager of
 * the old API (javax.net.ssl does the work).
 */
package com.sun.net.ssl;

public interface KeyManager {
}
