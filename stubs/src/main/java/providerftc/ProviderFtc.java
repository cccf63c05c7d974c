/*
 * Stand-in for the native library provider-ftc of com.taltavia.security and for the GPK/cryptobox server it
 * talks to, which is not rebuilt: host and port are taken and not reached. The JNI shim
 * stubs/src/main/c/provider-ftc/provider-ftc.c hands each native method here. Keys are software
 * keys by alias: the GOST R 34.10-2001 keys and certificates of the PKCS#12 file named by the system
 * property provider-ftc.keystore (password provider-ftc.keystore.password). Hashes are GOST
 * R 34.11-94 or the 34.11-2012 hash a session asks for, signatures GOST R 34.10 over them, CMS
 * signed data GOST too, all computed with BouncyCastle. BouncyCastle 1.56 has no GOST key
 * agreement nor GOST 28147 for CMS, so enveloped data uses ECDH on the keys' GOST curve with AES.
 */
package providerftc;

import com.taltavia.security.gpk.GPKClientException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public class ProviderFtc {

    private static final Provider BC = new BouncyCastleProvider();

    private static final AtomicLong ids = new AtomicLong();

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    private static final Set<Long> connectors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static final Map<String, KeyStore> stores = new ConcurrentHashMap<>();

    private static class Session {
        MessageDigest hash;
        String alias;
        String password;
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    /** Runs a call, reporting any failure as the library's GPKClientException. */
    private static <T> T call(Call<T> c) throws GPKClientException {
        try {
            return c.run();
        } catch (GPKClientException e) {
            throw e;
        } catch (Exception e) {
            throw new GPKClientException(e.toString(), -1);
        }
    }

    // GPKClient

    static int binVersion() {
        return 1;
    }

    static long startSession(String host, String port) {
        long id = ids.incrementAndGet();
        sessions.put(id, new Session());
        return id;
    }

    static void endSession(long id) throws GPKClientException {
        session(id);
        sessions.remove(id);
    }

    static void createHash(long id, int algorithm) throws GPKClientException {
        String name = algorithm == 0x801e ? "GOST3411" : algorithm == 0x8021 ? "GOST3411-2012-256" : algorithm == 0x8022 ? "GOST3411-2012-512" : null;
        if (name == null) {
            throw new GPKClientException("Unknown hash algorithm " + algorithm, -1);
        }
        session(id).hash = call(() -> MessageDigest.getInstance(name, BC));
    }

    static void getKeyHandle(long id, int algorithm, String alias, String password) throws GPKClientException {
        Session s = session(id);
        s.alias = alias;
        s.password = password;
    }

    static void hashData(long id, byte[] data) throws GPKClientException {
        hash(id).update(data);
    }

    static byte[] getHash(long id) throws GPKClientException {
        return call(() -> ((MessageDigest) hash(id).clone()).digest());
    }

    static byte[] signHash(long id) throws GPKClientException {
        Session s = session(id);
        return call(() -> sign(key(s.alias, s.password), getHash(id)));
    }

    /** Checks the signature of the session's hash against the certificate given as message. */
    static boolean verifySignature(long id, byte[] message, byte[] signature) throws GPKClientException {
        return call(() -> verify(certificate(message), getHash(id), signature));
    }

    private static Session session(long id) throws GPKClientException {
        Session s = sessions.get(id);
        if (s == null) {
            throw new GPKClientException("No session " + id, -1);
        }
        return s;
    }

    private static MessageDigest hash(long id) throws GPKClientException {
        MessageDigest hash = session(id).hash;
        if (hash == null) {
            throw new GPKClientException("No hash created in session " + id, -1);
        }
        return hash;
    }

    // BiCryptEngine: aliases are windows-1251 bytes; keyStorage is the path of a PKCS#12 file

    static byte[] bcrBegin(String logName, int logLevel, String host, String port) {
        long id = ids.incrementAndGet();
        connectors.add(id);
        return ByteBuffer.allocate(8).putLong(id).array();
    }

    static void bcrEnd(byte[] connector) {
        connectors.remove(ByteBuffer.wrap(connector).getLong());
    }

    static byte[] bcrSignData(byte[] connector, byte[] alias, byte[] data) throws GPKClientException {
        connector(connector);
        return call(() -> sign(key(new String(alias, "windows-1251"), null), digest(data)));
    }

    /** Returns the alias of the keyStorage certificate that the signature verifies with. */
    static byte[] bcrVerifyDataSign(byte[] connector, String keyStorage, byte[] data, byte[] signature) throws GPKClientException {
        connector(connector);
        return call(() -> {
            KeyStore ks = store(keyStorage);
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.getCertificate(alias) != null && verify((X509Certificate) ks.getCertificate(alias), digest(data), signature)) {
                    return alias.getBytes("windows-1251");
                }
            }
            throw new GPKClientException("Signature verifies with no key of " + keyStorage, 2);
        });
    }

    private static void connector(byte[] connector) throws GPKClientException {
        if (connector.length != 8 || !connectors.contains(ByteBuffer.wrap(connector).getLong())) {
            throw new GPKClientException("Not connected", 1);
        }
    }

    // CryptoPro2Signature

    static byte[] cryptoProSign(String alias, byte[] data) throws GPKClientException {
        return call(() -> sign(key(alias, null), digest(data)));
    }

    static boolean cryptoProVerify(byte[] signedBytes, byte[] data, byte[] certificateData) throws GPKClientException {
        return call(() -> verify(certificate(certificateData), digest(data), signedBytes));
    }

    // CryptoPro2Message

    /** CMS signed data holding the data, the signer certificate and its GOST signature. */
    static byte[] cryptoProSignMessage(String alias, byte[] certificate, byte[] data) throws GPKClientException {
        return call(() -> {
            X509Certificate cert = certificate(certificate);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
                    .build("GOST3411withECGOST3410", key(alias, null), cert));
            generator.addCertificate(new JcaX509CertificateHolder(cert));
            return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
        });
    }

    /** CMS enveloped data for the recipients, keys agreed with the sender's key of alias. */
    static byte[] cryptoProEncryptMessage(String alias, byte[][] certificates, byte[] data) throws GPKClientException {
        return call(() -> {
            PrivateKey sender = key(alias, null);
            KeyStore ks = store(System.getProperty("provider-ftc.keystore"));
            JceKeyAgreeRecipientInfoGenerator recipients = new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA1KDF,
                    ec(sender), ec(ks.getCertificate(alias).getPublicKey()), CMSAlgorithm.AES128_WRAP).setProvider(BC);
            for (byte[] certificate : certificates) {
                recipients.addRecipient(certificate(certificate));
            }
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(recipients);
            return generator.generate(new CMSProcessableByteArray(data),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
        });
    }

    /** The key as a plain EC key with explicit curve parameters, which the CMS key agreement takes. */
    private static PrivateKey ec(PrivateKey key) throws Exception {
        ECPrivateKey k = (ECPrivateKey) key;
        return KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(k.getS(), plain(k.getParams())));
    }

    private static PublicKey ec(PublicKey key) throws Exception {
        ECPublicKey k = (ECPublicKey) key;
        return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(k.getW(), plain(k.getParams())));
    }

    private static ECParameterSpec plain(ECParameterSpec p) {
        return new ECParameterSpec(p.getCurve(), p.getGenerator(), p.getOrder(), p.getCofactor());
    }

    // keys and GOST R 34.10 signatures of a hash (s and r, 32 bytes each, as BouncyCastle writes them)

    private static KeyStore store(String path) throws Exception {
        if (path == null) {
            throw new GPKClientException("provider-ftc.keystore is not set", -1);
        }
        KeyStore ks = stores.get(path);
        if (ks == null) {
            ks = KeyStore.getInstance("PKCS12", BC);
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, password());
            }
            stores.put(path, ks);
        }
        return ks;
    }

    private static char[] password() {
        return System.getProperty("provider-ftc.keystore.password", "").toCharArray();
    }

    private static PrivateKey key(String alias, String password) throws Exception {
        PrivateKey key = (PrivateKey) store(System.getProperty("provider-ftc.keystore"))
                .getKey(alias, password == null ? password() : password.toCharArray());
        if (key == null) {
            throw new GPKClientException("No key " + alias, 3);
        }
        return key;
    }

    private static X509Certificate certificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static byte[] digest(byte[] data) throws Exception {
        return MessageDigest.getInstance("GOST3411", BC).digest(data);
    }

    private static byte[] sign(PrivateKey key, byte[] hash) throws Exception {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, ECUtil.generatePrivateKeyParameter(key));
        BigInteger[] rs = signer.generateSignature(hash);
        return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[1]), BigIntegers.asUnsignedByteArray(32, rs[0]));
    }

    private static boolean verify(X509Certificate cert, byte[] hash, byte[] signature) throws Exception {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, ECUtil.generatePublicKeyParameter(cert.getPublicKey()));
        return signature.length == 64 && signer.verifySignature(hash,
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)), new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)));
    }
}
