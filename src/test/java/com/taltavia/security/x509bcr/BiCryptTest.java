package com.taltavia.security.x509bcr;

import static com.taltavia.security.gpk.ProviderFtcKeys.BC;
import static com.taltavia.security.gpk.ProviderFtcKeys.RECIPIENT;
import static com.taltavia.security.gpk.ProviderFtcKeys.SIGNER;
import static com.taltavia.security.gpk.ProviderFtcKeys.cert;
import static com.taltavia.security.gpk.ProviderFtcKeys.key;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.gpk.Config;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.junit.Test;

public class BiCryptTest {

    private static final byte[] DATA = "BiCrypt data".getBytes();

    private static byte[] sign(Signature s, PrivateKey key) throws Exception {
        s.initSign(key);
        s.update(DATA);
        return s.sign();
    }

    private static boolean verify(Signature s, PublicKey key, byte[] signature) throws Exception {
        s.initVerify(key);
        s.update(DATA);
        return s.verify(signature);
    }

    /**
     * The cryptobox signs with the key of the alias and tells which key of the store a signature
     * verifies with; a signature of another alias is false, one of no key an error. BCR takes its
     * alias from the x509bcr settings (gss_TEST_2001 here).
     */
    @Test
    public void signsAndVerifiesOnTheCryptobox() throws Exception {
        cert(SIGNER);
        String store = Config.getString(Config.CB_KEYSTORE);
        Signature sber = Signature.getInstance("BicryptSberSign", new BiCrypt());
        byte[] signature = sign(sber, new BiCryptPrivateKey(SIGNER));
        Signature bc = Signature.getInstance("GOST3411withECGOST3410", BC);
        bc.initVerify(cert(SIGNER));
        bc.update(DATA);
        assertTrue(bc.verify(signature));
        assertTrue(verify(sber, new BiCryptPublicKey(SIGNER, store), signature));
        assertFalse(verify(sber, new BiCryptPublicKey(RECIPIENT, store), signature));

        Signature bcr = Signature.getInstance("BCR", new BiCrypt());
        byte[] other = sign(bcr, key(SIGNER));
        assertTrue(verify(bcr, new BiCryptPublicKey(RECIPIENT, store), other));
        other[5] ^= 1;
        try {
            verify(bcr, new BiCryptPublicKey(RECIPIENT, store), other);
            fail();
        } catch (SignatureException expected) {
        }
    }

    /** One object signs again, after sign alone and after a new initSign, and verifies again after a failed verify. */
    @Test
    public void oneObjectSignsAndVerifiesAgain() throws Exception {
        cert(SIGNER);
        Signature sber = Signature.getInstance("BicryptSberSign", new BiCrypt());
        sign(sber, new BiCryptPrivateKey(SIGNER));
        sber.update(DATA);
        byte[] again = sber.sign();
        byte[] reinit = sign(sber, new BiCryptPrivateKey(SIGNER));
        byte[] bad = again.clone();
        bad[5] ^= 1;
        sber.initVerify(new BiCryptPublicKey(SIGNER, Config.getString(Config.CB_KEYSTORE)));
        sber.update(DATA);
        try {
            sber.verify(bad);
            fail();
        } catch (SignatureException expected) {
        }
        for (byte[] signature : new byte[][]{again, reinit}) {
            sber.update(DATA);
            assertTrue(sber.verify(signature));
        }
    }
}
