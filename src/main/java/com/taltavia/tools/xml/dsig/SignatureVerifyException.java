/*
 * Checked exception for a failed verification, carrying either a message or none; both
 * constructors only hand off to `Exception`.
 */
package com.taltavia.tools.xml.dsig;

public class SignatureVerifyException extends Exception {
    public SignatureVerifyException(String mes) {
        super(mes);
    }
    public SignatureVerifyException() {
    }
}
