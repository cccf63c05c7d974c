/*
 * Stand-in for the provider of the old JSSE, which Java 17 no longer has: it bears the name of
 * the JDK's own JSSE provider, so adding it leaves the JDK's SunJSSE, already installed, in
 * charge.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "1.0", "JSSE provider (the JDK's own does the work)");
    }
}
