/*
 * Adapts a JDK MD5 MessageDigest to the DigestMethod contract. Bytes fed through the three write
 * overloads build up in one digest object, getDigest returns the hash and resets it, and getURI
 * gives the algorithm identifier.
 */
package com.taltavia.tools.xml.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestMethodMD5 extends DigestMethod
{

    final static String URI = "http://www.w3.org/2000/01/xmldsig/md5";

    MessageDigest digest;

    public DigestMethodMD5()
    {
        try 
        { 
            // A failed lookup becomes an unchecked exception, so a constructed instance always
            // holds a digest object.
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae) 
        { 
            throw new RuntimeException("Internal Error: No 'MD5' MessageDigest.");
        }
        
    }

    public String getURI()
    {
        return URI;
    }

    public void reset()
    {
        digest.reset();
    }

    public byte[] getDigest()
    {
        return digest.digest();
    }

    public void write(int b)
    {
        // The cast keeps only the low eight bits of b.
        digest.update((byte) b);
    }

    public void write(byte b[])
    {
        digest.update(b);
    }

    public void write(byte b[], int off, int len)
    {
        digest.update(b, off, len);
    }
    
}
