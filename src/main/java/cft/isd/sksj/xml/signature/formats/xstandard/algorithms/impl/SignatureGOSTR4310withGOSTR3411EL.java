/*
 * Adapts a JCA Signature from an SKS provider to Santuario's SignatureAlgorithmSpi for the GOST R
 * 34.10-2001 URI. The constructor asks Utils.initSKS for the provider that serves that URI and
 * binds one Signature to it. Every engine call then delegates to that Signature, turning
 * GeneralSecurityException into XMLSignatureException. Santuario calls an init method before
 * updates and before sign or verify, which matches the JCA state order.
 */
package cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl;

import cft.isd.security.sks.SKSException;
import cft.isd.sksj.xml.signature.formats.xstandard.XMLSignatureHelper;
import cft.isd.sksj.xml.tools.Utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * GOST R 34.10-2001 with GOST R 34.11-94 for Santuario: the JCA signature of the SKS provider that
 * serves this URI.
 */
public class SignatureGOSTR4310withGOSTR3411EL extends SignatureAlgorithmSpi {

    /**
     * SignatureAlgorithms maps the same URI to this JCA name, so provider selection and the lookup
     * here agree.
     */
    public static final String JCE_ALGORITHM = "GOST3411withGOST3410EL";

    /**
     * One Signature per instance; its signing or verifying state is shared by all engine calls.
     */
    private final Signature signature;

    public SignatureGOSTR4310withGOSTR3411EL() throws XMLSignatureException {
        try {
            signature = Signature.getInstance(JCE_ALGORITHM, Utils.initSKS(XMLSignatureHelper.GOSTR34102001_GOSTR3411));
        } catch (SKSException | GeneralSecurityException ex) {
            // A failed provider selection and a missing algorithm both become Santuario's
            // NoSuchAlgorithm error, carrying the JCA name and the cause's message.
            throw new XMLSignatureException("algorithms.NoSuchAlgorithm", new Object[]{JCE_ALGORITHM, ex.getMessage()}, ex);
        }
    }

    @Override
    protected String engineGetURI() {
        return XMLSignatureHelper.GOSTR34102001_GOSTR3411;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        // Reports the name the delegate was created with, JCE_ALGORITHM.
        return signature.getAlgorithm();
    }

    @Override
    protected String engineGetJCEProviderName() {
        // The name of the SKS provider chosen in the constructor.
        return signature.getProvider().getName();
    }

    @Override
    protected void engineUpdate(byte[] input) throws XMLSignatureException {
        // Both shorthand overloads funnel into the ranged update, so error translation lives in
        // one place.
        engineUpdate(input, 0, input.length);
    }

    @Override
    protected void engineUpdate(byte input) throws XMLSignatureException {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
        try {
            signature.update(buf, offset, len);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineInitSign(Key signingKey) throws XMLSignatureException {
        // A null SecureRandom makes the two-argument overload use the provider's own randomness.
        engineInitSign(signingKey, (SecureRandom) null);
    }

    @Override
    protected void engineInitSign(Key signingKey, SecureRandom secureRandom) throws XMLSignatureException {
        // Santuario may pass any Key. A null or non-private key is rejected with the key's class
        // name (null when there is no key) and the expected type.
        if (!(signingKey instanceof PrivateKey)) {
            throw new XMLSignatureException("algorithms.WrongKeyForThisOperation",
                    new Object[]{signingKey == null ? null : signingKey.getClass().getName(), PrivateKey.class.getName()});
        }
        try {
            if (secureRandom == null) {
                signature.initSign((PrivateKey) signingKey);
            } else {
                signature.initSign((PrivateKey) signingKey, secureRandom);
            }
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineInitSign(Key signingKey, AlgorithmParameterSpec algorithmParameterSpec) throws XMLSignatureException {
        // Parameters reach the delegate before initialization, and a failure there stops before
        // initSign.
        engineSetParameter(algorithmParameterSpec);
        engineInitSign(signingKey);
    }

    @Override
    protected byte[] engineSign() throws XMLSignatureException {
        try {
            // JCA sign resets the delegate to its state after initSign, so another signature can
            // follow fresh updates.
            return signature.sign();
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineInitVerify(Key verificationKey) throws XMLSignatureException {
        // Mirrors the signing check but requires a PublicKey.
        if (!(verificationKey instanceof PublicKey)) {
            throw new XMLSignatureException("algorithms.WrongKeyForThisOperation",
                    new Object[]{verificationKey == null ? null : verificationKey.getClass().getName(), PublicKey.class.getName()});
        }
        try {
            signature.initVerify((PublicKey) verificationKey);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signatureValue) throws XMLSignatureException {
        try {
            // A mismatching value returns false, while a malformed encoding throws
            // SignatureException, which is translated here.
            return signature.verify(signatureValue);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
        try {
            signature.setParameter(params);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineSetHMACOutputLength(int length) throws XMLSignatureException {
        // GOST signatures have no HMAC output length, so this call always fails.
        throw new XMLSignatureException("algorithms.HMACOutputLengthOnlyForHMAC");
    }
}
