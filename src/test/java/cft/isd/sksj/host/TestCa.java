package cft.isd.sksj.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Certificates of the test CA (test-ca.p12, password "test") for the tests, and .pfx key stores
 * with a new RSA key and its certificate.
 */
public final class TestCa {

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestCa() {
    }

    /**
     * The PKCS#10 request of a PEM text, as genRequestCert answers: its first and last lines are
     * the header and footer.
     */
    public static PKCS10CertificationRequest request(String pem) throws Exception {
        String[] lines = pem.trim().split("\n");
        return new PKCS10CertificationRequest(Base64.getDecoder().decode(String.join("", Arrays.asList(lines).subList(1, lines.length - 1))));
    }

    /** A certificate of the test CA for the key and subject of this request. */
    public static X509Certificate issue(PKCS10CertificationRequest request) throws Exception {
        return issue(request.getSubjectPublicKeyInfo(), request.getSubject());
    }

    /** A certificate of the test CA for this key. */
    public static X509Certificate issue(SubjectPublicKeyInfo key, X500Name subject) throws Exception {
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestCa.class.getResourceAsStream("/cft/isd/tools/resources/test-ca.p12")) {
            ca.load(in, "test".toCharArray());
        }
        String alias = ca.aliases().nextElement();
        X509Certificate caCert = (X509Certificate) ca.getCertificate(alias);
        return certificate(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                (PrivateKey) ca.getKey(alias, "test".toCharArray()), key, subject);
    }

    private static X509Certificate certificate(X500Name issuer, PrivateKey signer, SubjectPublicKeyInfo key, X500Name subject) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - 60000), new Date(now + 86400000L), subject, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * Writes a PKCS#12 key store with a new RSA key and its certificate of this subject, issued by
     * the test CA, or by itself when not byTestCa; the key and the store have the same password.
     */
    public static X509Certificate pfx(File file, String password, String subject, boolean byTestCa) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
        X500Name name = new X500Name(subject);
        X509Certificate cert = byTestCa ? issue(key, name) : certificate(name, pair.getPrivate(), key, name);
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        ks.load(null, null);
        ks.setKeyEntry("1", pair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
        return cert;
    }

    /** The certificate in Base64, as the requests carry it. */
    public static String b64(X509Certificate cert) throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }
}
