/*
 * Checked exception for an SSL transport that cannot be built, either because the context stub is
 * missing or because socket factory setup failed.
 */
package com.taltavia.tools.transport;

public class SslInitalizationException extends Exception {

    public SslInitalizationException() {
    }

    public SslInitalizationException(String s) {
        super(s);
    }

    public static String classVersion() {
        return "$Id: SslInitalizationException.java,v 1.1 2006/08/08 10:57:44 jdoe Exp $";
    }

}
