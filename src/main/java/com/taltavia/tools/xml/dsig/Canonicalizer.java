/*
 * Maps canonicalization method URIs to implementing class names and builds an implementation by
 * reflection on request. A caller passes one of the five URI constants to getInstance, receives a
 * concrete subclass, and then calls canonicalize with an Infoset and an output stream. The
 * registry is a static table shared by every caller and filled once when the class loads.
 */
package com.taltavia.tools.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class Canonicalizer {
    public static final String W3C = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";
    public static final String c14excl = "http://www.w3.org/2001/10/xml-exc-c14n#";
    public static final String recc14n = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    public static final String c14exclwc = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
    public static final String csped = "http://www.ftc.ru/2004/04/sped-canonic-0#";

    /**
     * Keys are URI strings and values are fully qualified class names; each class needs a
     * no-argument constructor and must extend this class, or the cast in getInstance throws
     * ClassCastException.
     */
    protected static Hashtable concretes = new Hashtable();
    static {
        concretes.put(W3C, "com.taltavia.tools.xml.dsig.CanonicalizerW3C");
        concretes.put(c14excl, "com.taltavia.tools.xml.dsig.CanonicalizerExclOmitComments");
        concretes.put(recc14n, "com.taltavia.tools.xml.dsig.Canonicalizer20010315OmitComments");
        concretes.put(c14exclwc, "com.taltavia.tools.xml.dsig.CanonicalizerExclWithComments");
        concretes.put(csped, "com.taltavia.tools.xml.dsig.CanonicalizerSPED");
    }

    /**
     * Returns null for a null URI, an unregistered URI, or a class that cannot be found or
     * instantiated, so callers must check for null rather than expect an exception; each
     * successful call builds a new instance.
     */
    public static Canonicalizer getInstance(String uri) {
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
        return (Canonicalizer)obj;
    }

    public abstract String getURI();
    public abstract void canonicalize(Infoset infoset, OutputStream stream) throws IOException;
}
