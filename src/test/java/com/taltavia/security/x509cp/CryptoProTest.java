/*
 * Tests the CryptoPro2 and CryptoPro4 providers against Bouncy Castle. Signatures made under each
 * algorithm name must verify with BC on the SIGNER certificate, and digests must equal BC's.
 * CryptoPro2Message output must parse as CMS that BC can verify or decrypt. The static block
 * forces ProviderFtcKeys to set up its keys and configuration before any test. The last test runs
 * two main methods in child JVMs that get the same keystore and configuration paths.
 */
package com.taltavia.security.x509cp;

import static com.taltavia.security.gpk.ProviderFtcKeys.BC;
import static com.taltavia.security.gpk.ProviderFtcKeys.RECIPIENT;
import static com.taltavia.security.gpk.ProviderFtcKeys.SIGNER;
import static com.taltavia.security.gpk.ProviderFtcKeys.cert;
import static com.taltavia.security.gpk.ProviderFtcKeys.decrypt;
import static com.taltavia.security.gpk.ProviderFtcKeys.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.ProviderFtcKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

public class CryptoProTest {

    /**
     * getBytes uses the platform charset, but every check feeds the same bytes to both sides, so
     * the comparisons hold under any charset.
     */
    private static final byte[] DATA = "Платёжное поручение 1".getBytes();

    static {
        ProviderFtcKeys.cert(SIGNER);
    }

    /**
     * The key is named by alias through CryptoProPrivateKey, and a fresh Signature on each call
     * keeps state from carrying over between checks.
     */
    private static byte[] sign(String algorithm, Provider provider) throws Exception {
        Signature s = Signature.getInstance(algorithm, provider);
        s.initSign(new CryptoProPrivateKey(SIGNER));
        s.update(DATA);
        return s.sign();
    }

    /**
     * The data is a parameter so that a mismatch can be checked; the key is always SIGNER's
     * certificate wrapped in CryptoProPublicKey.
     */
    private static boolean verify(String algorithm, Provider provider, byte[] data, byte[] signature) throws Exception {
        Signature s = Signature.getInstance(algorithm, provider);
        s.initVerify(new CryptoProPublicKey(cert(SIGNER)));
        s.update(data);
        return s.verify(signature);
    }

    /** CryptoPro2's own engine and the session engine behind its aliases sign GOST R 34.10-2001. */
    @Test
    public void cryptoPro2SignsAndVerifies() throws Exception {
        Provider cp2 = new CryptoPro2();
        Signature bc = Signature.getInstance("GOST3411withECGOST3410", BC);
        // Tries three names for one provider: its own engine name, a named alias and an OID pair.
        // Each signature must pass BC, pass the provider itself, and fail on other data.
        for (String algorithm : new String[]{"CryptoPro2", "GOST_R34.10-2001", "1.2.643.2.2.9with1.2.643.2.2.19"}) {
            byte[] signature = sign(algorithm, cp2);
            // Re-initializing bc on each pass resets it for the next signature.
            bc.initVerify(cert(SIGNER));
            bc.update(DATA);
            assertTrue(algorithm, bc.verify(signature));
            assertTrue(algorithm, verify(algorithm, cp2, DATA, signature));
            assertFalse(algorithm, verify(algorithm, cp2, "other".getBytes(), signature));
        }
        // The digest under the OID name is expected to match BC's GOST3411 over the same bytes.
        assertArrayEquals(MessageDigest.getInstance("GOST3411", BC).digest(DATA),
                MessageDigest.getInstance("OID.1.2.643.2.2.9", cp2).digest(DATA));
    }

    @Test
    public void cryptoPro4DigestsAndSigns() throws Exception {
        Provider cp4 = new CryptoPro4();
        // Three CryptoPro4 digest names, one of them an OID, are compared with BC's GOST 2012-256,
        // GOST 2012-512 and GOST3411.
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-256", BC).digest(DATA),
                MessageDigest.getInstance("GOST3411_2012_256", cp4).digest(DATA));
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-512", BC).digest(DATA),
                MessageDigest.getInstance("1.2.643.7.1.1.2.3", cp4).digest(DATA));
        assertArrayEquals(MessageDigest.getInstance("GOST3411", BC).digest(DATA),
                MessageDigest.getInstance("GOST_R34.11-94", cp4).digest(DATA));
        byte[] signature = sign("GOST_R34.10-2001withGOST_R34.11", cp4);
        // The signature is made under one name and verified under an OID name, so both names must
        // reach compatible engines.
        assertTrue(verify("1.2.643.2.2.19", cp4, DATA, signature));
        // Config is expected to map this OID to the provider name CryptoPro as well.
        assertEquals("CryptoPro", Config.getProviderByOID("1.2.643.7.1.1.1.2"));
    }

    /** One CryptoPro2 object signs and verifies again without a new init. */
    @Test
    public void cryptoPro2SignsAndVerifiesAgain() throws Exception {
        // The second sign follows sign alone with no new initSign, and the loop verifies twice
        // after one initVerify. So both sign and verify must leave the engine ready for the next
        // update.
        Signature s = Signature.getInstance("CryptoPro2", new CryptoPro2());
        s.initSign(new CryptoProPrivateKey(SIGNER));
        s.update(DATA);
        s.sign();
        s.update(DATA);
        byte[] again = s.sign();
        s.initVerify(new CryptoProPublicKey(cert(SIGNER)));
        for (int i = 0; i < 2; i++) {
            s.update(DATA);
            assertTrue(s.verify(again));
        }
    }

    /** CryptoPro2 signs with the configured alias (cft_test_2 here) for a key that has none; an alias without a key fails. */
    @Test
    public void keysByAlias() throws Exception {
        Provider cp2 = new CryptoPro2();
        Signature s = Signature.getInstance("CryptoPro2", cp2);
        // key(RECIPIENT) is a plain BC key rather than an alias key. Because verify checks against
        // the SIGNER certificate, passing proves the configured alias cft_test_2 did the signing.
        s.initSign(key(RECIPIENT));
        s.update(DATA);
        assertTrue(verify("CryptoPro2", cp2, DATA, s.sign()));

        s = Signature.getInstance("CryptoPro", cp2);
        // initSign and update succeed with an unknown alias, so the failure is expected only at
        // sign, as a SignatureException.
        s.initSign(new CryptoProPrivateKey("no such alias"));
        s.update(DATA);
        try {
            s.sign();
            fail();
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void messageIsSignedAndEncrypted() throws Exception {
        CryptoPro2Message message = new CryptoPro2Message();
        message.setData(DATA);
        // signMessage output parses as CMSSignedData with the content encapsulated, so
        // getSignedContent gives back DATA.
        CMSSignedData signed = new CMSSignedData(message.signMessage(new CryptoProPrivateKey(SIGNER), cert(SIGNER)));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert(SIGNER))));
        assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());

        // encryptMessage takes the sender's alias key and the recipient certificates; decrypt
        // opens the result with RECIPIENT's key through BC.
        byte[] encrypted = message.encryptMessage(new CryptoProPrivateKey(SIGNER), new Certificate[]{cert(RECIPIENT)});
        assertArrayEquals(DATA, decrypt(new CMSEnvelopedData(encrypted)));
        try {
            // A bare BC key is expected to make signMessage throw SignatureException.
            message.signMessage(key(SIGNER), cert(SIGNER));
            fail();
        } catch (SignatureException expected) {
        }
    }

    /**
     * Starts a child JVM using this JVM's java binary, library path and class path, passing the
     * keystore, its password and the configuration as system properties. Stderr is merged into
     * stdout so that one stream carries all the output.
     */
    private static Process main(Class<?> main, File dir) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dprovider-ftc.keystore=" + ProviderFtcKeys.STORE, "-Dprovider-ftc.keystore.password=secret",
                "-Dprovider-ftc.configuration=" + ProviderFtcKeys.CONFIG,
                "-cp", System.getProperty("java.class.path"), main.getName()).directory(dir).redirectErrorStream(true).start();
    }

    /** The mains read their certificates from the working folder, under the names they give. */
    @Test
    public void mainsRun() throws Exception {
        File dir = Files.createTempDirectory("cryptopro").toFile();
        // The main is expected to read SIGNER's certificate from its working folder under this
        // file name.
        Files.write(new File(dir, "cft_test_2.cer").toPath(), cert(SIGNER).getEncoded());
        // The file name is written exactly as the main gives it; where backslash and colon are
        // ordinary name characters, it becomes one file inside dir.
        Files.write(new File(dir, "c:\\Temp\\sign.cer").toPath(), cert(RECIPIENT).getEncoded());

        Process message = main(CryptoPro2Message.class, dir);
        assertTrue(message.waitFor(120, TimeUnit.SECONDS));
        // The child's output is the assertion message, so a non-zero exit shows what the child
        // printed.
        assertEquals(new String(message.getInputStream().readAllBytes()), 0, message.exitValue());

        Process signature = main(CryptoPro2Signature.class, dir);
        try (BufferedReader out = new BufferedReader(new InputStreamReader(signature.getInputStream()))) {
            String line = out.readLine();
            // Lines starting with log4j: are skipped, and the first other line must be 0 true.
            while (line != null && line.startsWith("log4j:")) {
                line = out.readLine();
            }
            assertEquals("0 true", line);
        } finally {
            // destroy in finally ends the child even if it keeps running after printing.
            signature.destroy();
        }
    }
}
