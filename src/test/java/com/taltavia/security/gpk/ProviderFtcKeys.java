/*
 * Once per JVM, the static initializer builds two GOST R 34.10-2001 key pairs with self-signed
 * certificates valid for a day either side of now. It writes them to a PKCS12 file, points the
 * provider-ftc system properties at that file and loads the test Provider.properties into Config.
 * Tests call cert(SIGNER) first only to trigger this setup. key and cert then serve the in-memory
 * pairs, and decrypt opens CMS envelopes made for RECIPIENT. If any step throws, the class fails
 * to initialize and every test that uses it fails.
 */
package com.taltavia.security.gpk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys for the provider-ftc stand-in: GOST R 34.10-2001 keys with self-signed certificates
 * under the aliases the mains use, in target/provider-ftc/keys.p12; and the test Provider.properties.
 */
public class ProviderFtcKeys {

    public static final String SIGNER = "cft_test_2";

    public static final String RECIPIENT = "gss_TEST_2001";

    /**
     * Absolute, so the path stays valid for child processes that run in another working folder.
     */
    public static final File STORE = new File("target/provider-ftc/keys.p12").getAbsoluteFile();

    /**
     * Absolute for the same reason, since CryptoProTest passes it to child JVMs.
     */
    public static final String CONFIG = new File("src/test/resources/provider-ftc/Provider.properties").getAbsolutePath();

    public static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * Filled only by the static block. For an alias not generated here, cert returns null and key
     * throws a NullPointerException.
     */
    private static final Map<String, KeyPair> keys = new HashMap<>();

    private static final Map<String, X509Certificate> certs = new HashMap<>();

    static {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12", BC);
            // Loading with null creates an empty store in memory, ready for the entries below.
            ks.load(null, null);
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", BC);
            g.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
            for (String alias : new String[]{SIGNER, RECIPIENT}) {
                KeyPair kp = g.generateKeyPair();
                X500Name name = new X500Name("CN=" + alias);
                // Issuer and subject are the same name, so each certificate is self-signed with
                // serial 1. Validity runs from 86400000 ms (one day) before class loading to one
                // day after it.
                X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
                                new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                                .build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider(BC).build(kp.getPrivate())));
                // Every entry and the file itself use the password secret, which the system
                // property below passes on.
                ks.setKeyEntry(alias, kp.getPrivate(), "secret".toCharArray(), new Certificate[]{cert});
                keys.put(alias, kp);
                certs.put(alias, cert);
            }
            // Creates target/provider-ftc if it is missing, so the FileOutputStream can open the
            // file.
            STORE.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(STORE)) {
                ks.store(out, "secret".toCharArray());
            }
            // Exposes the store path and password to code in this JVM; CryptoProTest hands the
            // same values to its child processes with -D.
            System.setProperty("provider-ftc.keystore", STORE.getPath());
            System.setProperty("provider-ftc.keystore.password", "secret");
            Config.load(CONFIG);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static X509Certificate cert(String alias) {
        return certs.get(alias);
    }

    public static PrivateKey key(String alias) {
        return keys.get(alias).getPrivate();
    }

    /**
     * The content of a message enveloped for RECIPIENT, opened by BC's key agreement with its key
     * taken as a plain EC key.
     */
    public static byte[] decrypt(CMSEnvelopedData enveloped) throws Exception {
        // The GOST key is rebuilt as a plain EC private key with the same scalar and with curve,
        // generator, order and cofactor copied into a fresh ECParameterSpec. This lets BC's
        // key-agreement recipient take it as an ordinary EC key.
        ECPrivateKey k = (ECPrivateKey) key(RECIPIENT);
        ECParameterSpec p = k.getParams();
        PrivateKey recipient = KeyFactory.getInstance("EC", BC).generatePrivate(
                new ECPrivateKeySpec(k.getS(), new ECParameterSpec(p.getCurve(), p.getGenerator(), p.getOrder(), p.getCofactor())));
        // Only the first recipient is opened; an envelope with no recipients would throw
        // NoSuchElementException from next.
        return enveloped.getRecipientInfos().getRecipients().iterator().next().getContent(new JceKeyAgreeEnvelopedRecipient(recipient).setProvider(BC));
    }
}
