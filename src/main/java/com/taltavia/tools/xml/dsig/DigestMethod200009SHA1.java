/*
 * Feeds written bytes into a JCA SHA-1 MessageDigest and reports the 2000/09 XML-DSig SHA-1 URI.
 */
package com.taltavia.tools.xml.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestMethod200009SHA1 extends DigestMethod {
    static final String URI = "http://www.w3.org/2000/09/xmldsig#sha1";

    MessageDigest digest;

    public DigestMethod200009SHA1() {
        try {
            // "SHA" is the JCA name for SHA-1; if the provider lacks it, construction fails with
            // an unchecked exception.
            digest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Internal Error: No 'SHA' MessageDigest.");
        }
    }

    public String getURI() {
        return URI;
    }

    public void reset() {
        digest.reset();
    }

    public byte[] getDigest() {
        // digest() finishes the hash, returning 20 bytes, and resets the engine, so later writes
        // begin a fresh digest.
        return digest.digest();
    }

    // OutputStream methods

    public void write(int b) {
        // Only the low 8 bits of b are hashed, as OutputStream.write(int) requires.
        digest.update((byte)b);
    }

    public void write(byte[] b) {
        digest.update(b);
    }

    public void write(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }
}
