/*
 * Registers digest algorithm URIs against implementing class names and builds an instance by
 * reflection on request. Each instance is an OutputStream, so callers reset it, write bytes or
 * wrap it in a Writer, then call getDigest. Two different SHA-1 URIs map to separate classes, and
 * an unknown URI, a missing class or a failed construction each yield null rather than an
 * exception.
 */
package com.taltavia.tools.xml.dsig;

import java.io.OutputStream;
import java.util.Hashtable;

public abstract class DigestMethod extends OutputStream {
    /* XMLDSig digest methods */
    public static final String SHA1 = "http://www.w3.org/2000/01/xmldsig/sha1";
    public static final String MD5 = "http://www.w3.org/2000/01/xmldsig/md5";

    protected static Hashtable concretes = new Hashtable();

    static {
        concretes.put(SHA1, "com.taltavia.tools.xml.dsig.DigestMethodSHA1");
        concretes.put("http://www.w3.org/2000/09/xmldsig#sha1", "com.taltavia.tools.xml.dsig.DigestMethod200009SHA1");
        concretes.put(MD5, "com.taltavia.tools.xml.dsig.DigestMethodMD5");
    }

    public static DigestMethod getInstance(String uri) {
        if (uri == null)
            return null;
        String className = (String)concretes.get(uri);
        if (className == null)
            return null;
        Object obj;
        try {
            obj = Class.forName(className).newInstance();
        } catch (ClassNotFoundException cnfe) { return null; }
        catch (InstantiationException ie) { return null;}
        catch (IllegalAccessException iae) { return null; }
        return (DigestMethod)obj;
    }

    public abstract String getURI();

    /**
     * reset clears earlier input; callers reset before each new digest because an instance may be
     * reused.
     */
    public abstract void reset();
    public abstract byte[] getDigest();

    // OutputStream methods feed data into the digest
    public abstract void write(int b);

    /**
     * The write overloads declare no IOException, so code feeding bytes directly needs no try
     * block.
     */
    public abstract void write(byte[] b);

    public abstract void write(byte[] b, int off, int len);
}
