/*
 * Stand-in for the maker's separate com.taltavia.xml.dsig library, written from its callers in
 * cft.isd.sksj (SKSSignatureMethod, SKSSignatureMethodFactory, AppmodSignatureImpl).
 */
package com.taltavia.xml.dsig;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * An XML-DSig signature method: signs and verifies the canonical SignedInfo. XMLSigner and VerifyMS
 * take it by URI from the factory that the program sets.
 */
public abstract class SignatureMethod {

    private static SignatureMethodFactory factory;

    public static void setFactory(SignatureMethodFactory signatureMethodFactory) {
        factory = signatureMethodFactory;
    }

    public static SignatureMethod getInstance(String uri) {
        return factory.getInstance(uri);
    }

    public abstract String getURI();

    /**
     * The digest method URI that goes with this signature method; references use it when the
     * signer is given none.
     */
    public abstract String getDigestUri();

    public abstract void initSign(PrivateKey key) throws InvalidKeyException;

    public abstract void initVerify(X509Certificate certificate, PublicKey key) throws InvalidKeyException;

    public abstract void update(byte[] data) throws SignatureException;

    public abstract byte[] sign() throws SignatureException;

    public abstract boolean verify(byte[] signatureValue) throws SignatureException;
}
