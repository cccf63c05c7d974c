/*
 * Stand-in for the maker's separate com.taltavia.xml.dsig library, written from its callers in
 * cft.isd.sksj (AppmodSignatureImpl).
 */
package com.taltavia.xml.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * XML-DSig digest methods: each URI names a JCA digest algorithm and, optionally, its provider.
 */
public final class DigestMethod {

    private static final Map<String, String[]> implementations = new ConcurrentHashMap<>();

    static {
        addImplementation("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1", null);
        addImplementation("http://www.w3.org/2000/01/xmldsig/sha1", "SHA-1", null);
        addImplementation("http://www.w3.org/2000/01/xmldsig/md5", "MD5", null);
        addImplementation("http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256", null);
        addImplementation("http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512", null);
    }

    private DigestMethod() {
    }

    /**
     * A null provider takes the algorithm from any installed provider.
     */
    public static void addImplementation(String uri, String algorithm, String provider) {
        implementations.put(uri, new String[]{algorithm, provider});
    }

    public static byte[] digest(String uri, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
        String[] impl = implementations.get(uri);
        if (impl == null)
            throw new NoSuchAlgorithmException("No digest method for " + uri);
        MessageDigest md = impl[1] == null ? MessageDigest.getInstance(impl[0]) : MessageDigest.getInstance(impl[0], impl[1]);
        return md.digest(data);
    }
}
