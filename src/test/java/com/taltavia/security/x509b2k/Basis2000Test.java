/*
 * Signs data through CryptoPro2 under the SIGNER alias, then checks the Basis2000 provider. It
 * must verify that signature against SIGNER's certificate, reject it under RECIPIENT's
 * certificate, and refuse initSign with an InvalidKeyException. cert(SIGNER) runs first to load
 * the shared keys and configuration.
 */
package com.taltavia.security.x509b2k;

import static com.taltavia.security.gpk.ProviderFtcKeys.RECIPIENT;
import static com.taltavia.security.gpk.ProviderFtcKeys.SIGNER;
import static com.taltavia.security.gpk.ProviderFtcKeys.cert;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.x509cp.CryptoPro2;
import com.taltavia.security.x509cp.CryptoProPrivateKey;

import java.security.InvalidKeyException;
import java.security.Signature;

import org.junit.Test;

public class Basis2000Test {

    private static final byte[] DATA = "Basis2000 data".getBytes();

    /** Basis2000 verifies a GOST signature against the signer certificate, and does not sign. */
    @Test
    public void verifiesOnly() throws Exception {
        cert(SIGNER);
        Signature cp = Signature.getInstance("CryptoPro", new CryptoPro2());
        cp.initSign(new CryptoProPrivateKey(SIGNER));
        cp.update(DATA);
        byte[] signature = cp.sign();

        // Basis2000PublicKey is built from the whole X509 certificate rather than from a bare
        // public key.
        Signature basis = Signature.getInstance("Basis2000", new Basis2000());
        basis.initVerify(new Basis2000PublicKey(cert(SIGNER)));
        basis.update(DATA);
        assertTrue(basis.verify(signature));
        // initVerify resets the Signature, so DATA is fed again before the check against the wrong
        // certificate.
        basis.initVerify(new Basis2000PublicKey(cert(RECIPIENT)));
        basis.update(DATA);
        assertFalse(basis.verify(signature));
        // Basis2000 verifies only, so a signing key is expected to be refused at initSign, before
        // any data is fed.
        try {
            basis.initSign(new CryptoProPrivateKey(SIGNER));
            fail();
        } catch (InvalidKeyException expected) {
        }
    }
}
