/*
 * Generates a fresh RSA key pair and a self-signed certificate for each instance, and writes them
 * to a JKS key store for tests that read keys from a file.
 */
package com.taltavia.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** An RSA key with a self-signed certificate, saved as a JKS store for the tests. */
class TestKeys {
    /**
     * Used as both the store password and the key entry password.
     */
    static final String PASS = "changeit";
    static final String ALIAS = "test";
    /**
     * 2048-bit pair from the default RSA provider.
     */
    final KeyPair pair;
    final X509Certificate cert;

    TestKeys(String cn) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        pair = kpg.generateKeyPair();
        // The same name serves as subject and issuer, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=" + cn);
        Date now = new Date();
        // Serial 1; validity runs from 60000 ms (one minute) before now to 86400000 ms (one day)
        // after, so the certificate is already valid when built.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    /** A JKS store with the key (password PASS) under ALIAS, and the certificate of trusted under "trusted". */
    File jks(File dir, String file, TestKeys trusted) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store.
        ks.load(null, null);
        // A key entry needs a certificate chain; here it is the single self-signed certificate.
        ks.setKeyEntry(ALIAS, pair.getPrivate(), PASS.toCharArray(), new Certificate[] {cert});
        if (trusted != null)
            ks.setCertificateEntry("trusted", trusted.cert);
        File f = new File(dir, file);
        FileOutputStream out = new FileOutputStream(f);
        // The store itself is protected by PASS, the same password as the key entry.
        ks.store(out, PASS.toCharArray());
        out.close();
        return f;
    }
}
