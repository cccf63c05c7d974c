/*
 * Maps signature-method URIs to `java.security.Signature` algorithm names and wraps one
 * `Signature` engine behind an abstract API. `getInstance` looks the URI up in the static table
 * and builds a `SignatureMethodImpl`, which passes every call to that single engine. Callers
 * follow the JCA order: `initSign` or `initVerify` first, then one or more `update` calls, then
 * `sign` or `verify`. The engine's state lives in that one object, so all calls on an instance
 * share it.
 */
package com.taltavia.tools.xml.dsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Hashtable;

/**
 * <p>Интерфейс должен реализовывать алгоритм подписи и формат представления этой
 * подписи.</p>
 */
public abstract class SignatureMethod {

    /**
     * This URI maps to "MD5withSKS" in the table below.
     */
    public static final String SKS =   "http://www.w3.org/2000/01/xmldsig/sks";

    /**
     * Digital Signature Algorithm (DSA) (FIPS-186)
     */
    public static final String DSA =   "http://www.w3.org/2000/01/xmldsig/dsa";

    /**
     * RSA Algorithm
     */
    public static final String RSA =   "http://www.w3.org/2000/01/xmldsig/rsa-sha1";

    /**
     * Реализация подписи на основе алгоритма ГОСТ R 34.11-94/34.10-94.
     */
    public static final String CPROv10 = "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94";

    /**
     * Реализация подписи на основе алгоритма ГОСТ R 34.11-94/34.10-2001.
     */
    public static final String CPROv2 = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

    /**
     * Реализация подписи на основе технологии BicryptSG.
     */
    public static final String bicrypt = "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withBicryptSG";

    /**
     * Реализация подписи BicryptSberSign.
     */
    public static final String bicryptSberSign = "http://www.w3.org/2000/01/xmldsig/BicryptSberSign";

    /**
     * Реализация подписи ГОСТ R 34.11-94 для провайдера Message-PRO.
     */
    public static final String messagePro = "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withMessage-PRO";

    /**
     * Соответствие URI метода подписи имени алгоритма {@link Signature}.
     */
    protected static Hashtable concretes = new Hashtable();
    static {
        // Keys are the URIs accepted by `getInstance`, and values are algorithm names handed to
        // `Signature.getInstance`. `CPROv10`, `CPROv2` and the VipNet URI all map to the same GOST
        // name, so they produce engines of one algorithm, while `getURI` still reports the URI
        // that was asked for.
        concretes.put(DSA, "SHA1withDSA");
        concretes.put(RSA, "SHA1withRSA");
        concretes.put(SKS, "MD5withSKS");
        concretes.put(CPROv10, "GOST_R34.11-94withGOST_R34.10-94");
        concretes.put(CPROv2, "GOST_R34.11-94withGOST_R34.10-94");
        concretes.put("http://www.w3.org/2000/01/xmldsig/VipNet", "GOST_R34.11-94withGOST_R34.10-94");
        concretes.put(bicrypt, "GOST_R34.11-94withBicryptSG");
        concretes.put(messagePro, "GOST_R34.11-94withMessage-PRO");
        concretes.put(bicryptSberSign, "BicryptSberSign");
    }

    /**
     * Returns null for a null or unregistered URI instead of throwing. A registered URI whose
     * algorithm no installed provider offers becomes a `RuntimeException`. For example,
     * `getInstance(RSA)` looks up "SHA1withRSA" and calls `Signature.getInstance("SHA1withRSA")`.
     */
    public static SignatureMethod getInstance(String method) {
        if (method == null) return null;
        String implClassName = (String) concretes.get(method);
        if (implClassName == null) return null;
        try {
            // The argument order is the algorithm name first, then the URI that `getURI` will
            // return.
            return new SignatureMethodImpl(implClassName, method);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Internal Error: No '" + implClassName + "' algorithm.");
        }
    }

    public abstract String getURI();

    public abstract void initSign(PrivateKey pkey) throws InvalidKeyException;
    public abstract void initVerify(PublicKey pkey) throws InvalidKeyException;

    public abstract void update(byte[] chunk) throws SignatureException;
    public abstract byte[] sign() throws SignatureException;
    public abstract boolean verify(byte[] signbits) throws SignatureException;

    static class SignatureMethodImpl extends SignatureMethod {

        /**
         * This is the single engine for the instance; each method below calls straight into it.
         */
        Signature signature;
        String uri;

        /**
         * Throws `NoSuchAlgorithmException` when no provider supplies the named algorithm;
         * `getInstance` turns that into a `RuntimeException`.
         */
        public SignatureMethodImpl(String method, String uri) throws NoSuchAlgorithmException {
            signature = Signature.getInstance(method);
            this.uri = uri;
        }

        public String getURI() {
            return uri;
        }
        /**
         * Re-initialising discards any data already fed through `update`.
         */
        public void initSign(PrivateKey pkey) throws InvalidKeyException {
            signature.initSign(pkey);
        }

        public void initVerify(PublicKey pkey) throws InvalidKeyException {
            signature.initVerify(pkey);
        }

        public void update(byte[] chunk) throws SignatureException {
            signature.update(chunk);
        }

        /**
         * Per JCA semantics, after `sign` the engine returns to its post-`initSign` state, so it
         * can sign again without another `initSign`.
         */
        public byte[] sign() throws SignatureException {
            return signature.sign();
        }
        /**
         * Returns false on a mismatch, but may throw `SignatureException` if `signbits` is
         * malformed for the algorithm.
         */
        public boolean verify(byte[] signbits) throws SignatureException {
            return signature.verify(signbits);
        }
    }
}
