/*
 * Same shape as the MD5 variant, backed by the JDK digest registered as "SHA" (SHA-1). Write calls
 * build up bytes, getDigest finishes and resets, and getURI reports the sha1 identifier.
 */
package com.taltavia.tools.xml.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestMethodSHA1 extends DigestMethod {

    final static String URI = "http://www.w3.org/2000/01/xmldsig/sha1";

    MessageDigest digest;

    public DigestMethodSHA1() {
        try {
            digest = MessageDigest.getInstance("SHA");
        }
        catch (NoSuchAlgorithmException nsae) {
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
        // digest() completes the hash and resets the state, so the next write starts a new
        // message.
        return digest.digest();
    }

    public void write(int b) {
        digest.update((byte) b);
    }

    public void write(byte b[]) {
        digest.update(b);
    }

    public void write(byte b[], int off, int len) {
        digest.update(b, off, len);
    }
    
}
