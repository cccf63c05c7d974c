/*
 * Read-only view of a signature check: validity, whether the signature envelops its data, whether
 * it is an XML signature, plus object hashes, extra info, certificates, signature values and
 * signers.
 */
package com.taltavia.tools.xml.dsig;

import java.security.cert.Certificate;
import java.util.Map;
import java.util.Vector;

import org.apache.xml.security.signature.XMLSignatureException;

public interface VerifyResult {
    /**
     * May throw the Apache XML Security `XMLSignatureException` instead of returning false.
     */
    public boolean isValid() throws XMLSignatureException;
    public boolean isSignatureEnvelopingType();
    public boolean isXMLSig();

    public Map getObjectHash();
    public String getExtInfo();
    public Certificate[] getCertificates();
    public String[] getSignatureValues();
    public Vector getSigners();
}
