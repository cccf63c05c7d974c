/*
 * Chooses the SignatureMethod for a public key or a certificate from the key's algorithm name.
 * Both public entry points read that name and hand it to one private lookup. The lookup asks
 * Config for the provider registered under the name and maps that provider to a SignatureMethod
 * constant, with RSA for every case not matched.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.security.gpk.Config;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class SignatureMethodFactory {
    
    protected static final String OID_GOST_R34_10_2001 = "1.2.643.2.2.19";
    
    /**
     * The key's getAlgorithm() value is the only input; a null key fails with a
     * NullPointerException here.
     */
    public static SignatureMethod getSignatureMethod(PublicKey publicKey) {
        String sigAlg = publicKey.getAlgorithm();
        return getSignatureMethodByAlgorithm(sigAlg);
    }

    /**
     * Only an X509Certificate is accepted; any other Certificate type ends in a RuntimeException
     * naming the certificate.
     */
    public static SignatureMethod getSignatureMithod(Certificate certificate) {
        if (certificate instanceof X509Certificate) {
            String sigAlg = certificate.getPublicKey().getAlgorithm();
            return getSignatureMethodByAlgorithm(sigAlg);
        } else {
            throw new RuntimeException(
            "Signature method for certificate: " + certificate +
                " not implemented");
        }
    }
    
    private static SignatureMethod getSignatureMethodByAlgorithm(String sigAlg) {
        
        // The logger is fetched on every call, and each debug message is built only when debug is
        // enabled.
        Logger syslog = Logger.getLogger(SignatureMethodFactory.class.getName());
        if (syslog.isDebugEnabled())
            syslog.debug(new StringBuffer("Signature algorithm of key is ").append(sigAlg).append("."));

        String provider = Config.getProviderByOID(sigAlg);

        if (syslog.isDebugEnabled())
            syslog.debug(new StringBuffer("Provider by OID: ").append(provider).append("."));

        SignatureMethod sm;
        // The constant comes first in each equals, so a null provider throws nothing: it matches
        // no branch and ends in RSA.
        if ("CryptoPro".equals(provider)) {
            sm = SignatureMethod.getInstance(SignatureMethod.CPROv2);
            if (syslog.isDebugEnabled())
                syslog.debug(new StringBuffer("Signature method is ").append(SignatureMethod.CPROv2).append("."));
        } else if ("BCR".equals(provider)) {
            sm = SignatureMethod.getInstance(SignatureMethod.bicrypt);
            if (syslog.isDebugEnabled())
                syslog.debug(new StringBuffer("Signature method is ").append(SignatureMethod.bicrypt).append("."));
        } else if ("MessagePRO".equals(provider)) {
            sm = SignatureMethod.getInstance(SignatureMethod.messagePro);
            if (syslog.isDebugEnabled())
                syslog.debug(new StringBuffer("Signature method is ").append(SignatureMethod.messagePro).append("."));
        } else if ("BicryptSberSign".equals(sigAlg)) {
            // This branch compares the key's algorithm name itself, not the provider from Config,
            // and is reached only when none of the three provider names matched.
            sm = SignatureMethod.getInstance(SignatureMethod.bicryptSberSign);
            if (syslog.isDebugEnabled())
                syslog.debug(new StringBuffer("Signature method is ").append(SignatureMethod.bicryptSberSign).append("."));
        } else {
            // Every other case, an unknown algorithm or a null provider among them, yields the RSA
            // method.
            sm = SignatureMethod.getInstance(SignatureMethod.RSA);
            if (syslog.isDebugEnabled())
                syslog.debug(new StringBuffer("Signature method is ").append(SignatureMethod.RSA).append("."));
        }
        return sm;
    }
}
