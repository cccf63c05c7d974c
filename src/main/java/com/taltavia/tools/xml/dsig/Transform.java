/*
 * Base for data transforms that are registered by algorithm URI. `getInstance` looks the URI up in
 * a static table of class names and creates the class by reflection through its no-argument
 * constructor. Subclasses supply the URI, type and charset, and apply the transform to a
 * `TransformObject`. `createTransformElement` writes the URI, and the charset when one exists, as
 * attributes of a `Transform` element.
 */
package com.taltavia.tools.xml.dsig;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Классы-реализации, осуществляющие преобразование данных, должны
 * реализовывать этот интерфейс.
 */

public abstract class Transform {

    /**
     * Keys are algorithm URIs; values are fully qualified class names loaded lazily in
     * `getInstance`.
     */
    protected static Hashtable concretes = new Hashtable();
    static {
        // W3C канонизация 
        concretes.put("http://www.w3.org/2001/10/xml-exc-c14n#",             "com.taltavia.tools.xml.dsig.transform.TransformC14NExclusive");
        // The exclusive C14N URI with and without the `WithComments` suffix maps to two separate
        // classes.
        concretes.put("http://www.w3.org/2001/10/xml-exc-c14n#WithComments", "com.taltavia.tools.xml.dsig.transform.TransformC14NExclusiveWithComments");
        concretes.put("http://www.w3.org/TR/1999/WD-xml-c14n-19991115",      "com.taltavia.tools.xml.dsig.transform.W3CCanonicalizer");
        concretes.put("http://www.ftc.ru/xmldsig#zlib",                      "com.taltavia.tools.xml.dsig.transform.Ztransform");
    }

    public abstract String getURI();
    public abstract String getType();
    public abstract String getCharset();

    public abstract void transform(TransformObject tobject) throws TransformException;

    /**
     * The element is created with `createElement`, so it has no namespace. The `Charset` attribute
     * is added only when `getCharset` returns non-null.
     */
    public Element createTransformElement(Document factory) {
        Element TransformElement = factory.createElement("Transform");
        TransformElement.setAttribute("Algorithm", getURI());
        if (getCharset() != null) {
            TransformElement.setAttribute("Charset", getCharset());
        }
        return TransformElement;
    }


    /**
     * Returns null for a null URI, an unknown URI, or a class that cannot be found, instantiated
     * or accessed. Each successful call yields a fresh instance.
     */
    public static Transform getInstance(String method) {
        if (method == null) return null;

        String implClassName = (String) concretes.get(method);
        if (implClassName == null) return null;

        Object newTransform;
        try {
            newTransform = Class.forName(implClassName).newInstance();
        } catch (ClassNotFoundException cnfe) {
            return null;
        } catch (InstantiationException ie) {
            return null;
        } catch (IllegalAccessException iae) {
            return null;
        }
        return (Transform) newTransform;
    }
}
