/*
 * Checks the signing and PGP helpers end to end with keys made on the fly: a JKS store from
 * TestKeys for MD5withRSA signatures, and Bouncy Castle key rings turned into cryptix KeyBundle
 * objects for PGP. The PGP test builds messages with a PGPBean set up for signing, encryption,
 * compression and armour. It feeds them back through a second bean for decryption and
 * verification, and expects MessageException whenever the verify key is not the signer's. It also
 * covers encryption without signing and clear-signed text.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.tools.beans.security.PGPBean;
import com.taltavia.tools.utils.PGPUtils;
import com.taltavia.tools.utils.SecureUtils;

import cryptix.message.KeyBundleMessage;
import cryptix.message.MessageException;
import cryptix.message.MessageFactory;
import cryptix.pki.KeyBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SecureUtils: signatures with key-store keys, PGP through the key bundles read by MessageFactory. */
public class SecureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a password-protected PGP key for user and returns it as the KeyBundle that
     * MessageFactory reads back from the encoded secret ring.
     */
    static KeyBundle pgpKey(String user, char[] pass) throws Exception {
        RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
        // Public exponent 0x10001 (65537), a 1024-bit modulus and certainty 12 for the prime
        // tests.
        kpg.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        BcPGPKeyPair pair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, kpg.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        // The positive self-certification binds user to the key and is signed with SHA-256; the
        // two nulls leave out hashed and unhashed subpackets; the secret key is stored encrypted
        // with AES-128 under pass, so each later use needs that password.
        PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, user, sha1, null, null,
                new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_128, sha1).build(pass));
        // The encoded bytes hold one ring, so the first message generated from them is taken as
        // the key bundle.
        byte[] ring = gen.generateSecretKeyRing().getEncoded();
        return ((KeyBundleMessage) MessageFactory.getInstance("OpenPGP")
                .generateMessages(new ByteArrayInputStream(ring)).iterator().next()).getKeyBundle();
    }

    @Test
    public void signsAndVerifiesWithKeyStoreKeys() throws Exception {
        // With no trusted certificate the store holds only the signer's key entry.
        String store = new TestKeys("signer").jks(tmp.getRoot(), "keys.jks", null).getPath();
        byte[] data = SecureUtils.dataString("payment 100");
        // Store password and key password are both PASS, and ALIAS selects the entry.
        byte[] sign = SecureUtils.signMD5withRSA(data, SecureUtils.privateKeyAccessString(store, TestKeys.PASS, TestKeys.PASS, TestKeys.ALIAS));
        // The hex round trip checks that signHexString restores exactly the bytes resHexString
        // turned into text.
        byte[] back = SecureUtils.signHexString(SecureUtils.resHexString(sign));
        PublicKey key = SecureUtils.verifyKeyPublicKeyAccess(SecureUtils.publicKeyAccessString(store, TestKeys.PASS, TestKeys.ALIAS));
        assertTrue(SecureUtils.verifyMD5withRSA(data, back, key));
        // The same signature over different data must fail verification.
        assertFalse(SecureUtils.verifyMD5withRSA(SecureUtils.dataString("payment 900"), back, key));
    }

    @Test
    public void pgpSignEncryptDecryptVerify() throws Exception {
        char[] pass = "secret".toCharArray();
        KeyBundle alice = pgpKey("alice", pass);
        KeyBundle bob = pgpKey("bob", pass);

        // bob is the recipient: the body is encrypted for his key, signed with alice's, compressed
        // and ASCII-armoured.
        PGPBean out = new PGPBean(bob, "to bob".getBytes(StandardCharsets.UTF_8));
        out.setSignKeyBundle(alice);
        out.setSignKeyBundlePasswd(pass);
        out.setCompressed(true);
        out.setArmorMessage(true);
        byte[] message = PGPUtils.signEncrPGP(out);

        PGPBean in = new PGPBean();
        in.setDecryptKeyBundle(bob);
        in.setDecryptKeyBundlePasswd(pass);
        in.setVerifyKeyBundle(alice);
        // Each decrypt consumes the input stream, so a fresh one is set before every call.
        in.setInputData(new ByteArrayInputStream(message));
        assertEquals("to bob", new String(PGPUtils.decryptVerifyPGP(in), StandardCharsets.UTF_8));

        // The verify key becomes bob's while the message still carries alice's signature.
        in.setVerifyKeyBundle(bob);
        in.setInputData(new ByteArrayInputStream(message));
        try {
            PGPUtils.decryptVerifyPGP(in);
            fail("signed by alice, checked with bob's key");
        } catch (MessageException expected) {
        }

        // A null recipient makes the message signed only, not encrypted, while in still verifies
        // with bob.
        out = new PGPBean(null, "signed".getBytes(StandardCharsets.UTF_8));
        out.setSignKeyBundle(alice);
        out.setSignKeyBundlePasswd(pass);
        in.setInputData(new ByteArrayInputStream(PGPUtils.signEncrPGP(out)));
        try {
            PGPUtils.decryptVerifyPGP(in);
            fail("signed only, by alice, checked with bob's key");
        } catch (MessageException expected) {
        }
        // Adding bob as recipient and verifying with alice gives the matching pair, so the body
        // comes back.
        out.setKeyBundle(bob);
        in.setVerifyKeyBundle(alice);
        in.setInputData(new ByteArrayInputStream(PGPUtils.signEncrPGP(out)));
        assertEquals("signed", new String(PGPUtils.decryptVerifyPGP(in), StandardCharsets.UTF_8));

        // An encrypted-only message for bob, with no signature, decrypts with bob's key.
        in.setInputData(new ByteArrayInputStream(SecureUtils.encryptStringPGP("plain", bob)));
        assertEquals("plain", new String(PGPUtils.decryptVerifyPGP(in), StandardCharsets.UTF_8));

        // Clear signing keeps the text readable ahead of the signature block.
        String clear = new String(SecureUtils.clearSignPGP("line one\nline two", alice, pass), StandardCharsets.UTF_8);
        assertTrue(clear.startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
        // Line ends in the signed text come out as CRLF, including after the last line.
        assertTrue(clear.contains("line one\r\nline two\r\n-----BEGIN PGP SIGNATURE-----"));
    }
}
