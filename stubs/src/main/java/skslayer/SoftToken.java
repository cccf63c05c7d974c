/*
 * STAND-IN for the native library sks-layer (the maker's crypto and smart card layer, with the
 * cards and crypto providers behind it), which can't be had. The JNI shim
 * stubs/src/main/c/sks_layer.c hands each native method of cft.isd.security.sks.engine.Engine
 * (named without its leading underscore) to the static method of the same name here, and
 * Engine reads the results the native layer returns. This class is a software token: two smart
 * cards, each in its own reader with PIN and PUK (with attempt counters) and key containers, one
 * of them the current card, and the key containers of the MS_RSA provider, all in memory. Keys,
 * signatures, digests, PKCS#10 requests, CMS and chain checks (against the certificates handed to
 * _init) are computed with the JDK and BouncyCastle. It asks the user through dalrenex.sksj, as the
 * native layer does.
 */
package skslayer;

import cft.isd.security.sks.engine.Engine;
import cft.isd.security.sks.engine.SKSEngineCtx;
import cft.isd.security.sks.provider.cps.suncp.FunPFX;
import cft.isd.security.sks.utils.callbacks.MessageUIYNCallback;

import dalrenex.PIN_NUMBER;
import dalrenex.sksj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public final class SoftToken {

    // Engine's return codes
    private static final int SUCCESS = 0;
    private static final int ERR_INTERNAL = 1;
    private static final int ERR_UNRECOVERY_KEY = 5;
    private static final int ERR_CANCELLED = 1000;
    private static final int ERR_BAD_SIGNATURE = 1005;
    private static final int ERR_KEY_NONE = 1011;
    private static final int ERR_GPK = 1014;
    private static final int ERR_CERT_EXPIRED = 1022;
    private static final int ERR_INVALID_PASSWORD = 1100;
    private static final int ERR_CRYPT_E_NOT_FOUND = 1101;

    // key algorithms; the GOST ones are Engine's IDX_I_PRVKEY_*
    private static final int RSA = 0;
    private static final int GOST2001 = 1;
    private static final int GOST2012_256 = 2;

    private static final int CARD_PROD_TYPE = 5; // CARD_TYPE_ETOKEN_GOST
    private static final int CARD_APP_TYPE = 5;  // CARD_ETOKEN_GOST
    private static final int PIN_TRIES = 3;
    private static final int PUK_TRIES = 10;
    private static final int CODE_BUF = 64;
    private static final String GOST_CURVE = "GostR3410-2001-CryptoPro-A";
    private static final ASN1ObjectIdentifier GOST2012_256_KEY = new ASN1ObjectIdentifier("1.2.643.7.1.1.1.1");
    private static final ASN1ObjectIdentifier GOST2012_256_SIG = new ASN1ObjectIdentifier("1.2.643.7.1.1.3.2");
    private static final String[] DIGESTS = {"GOST3411", "GOST3411-2012-256", "GOST3411-2012-512"};
    private static final int SIGN_BITS = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    private static final int CRYPT_BITS = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;

    // messages shown to the user, Russian and English (_set_lang)
    private static final int MSG_CAPTION = 0, MSG_REASON = 1, MSG_WRONG_CODE = 2, MSG_BLOCKED = 3;
    private static final String[][] MSG = {
        {"Смарт-карта", "Smart card"},
        {"Доступ к ключу на смарт-карте", "Access to the key on the smart card"},
        {"Неверный код. Осталось попыток: %d", "Wrong code. Attempts left: %d"},
        {"Код заблокирован", "The code is blocked"},
    };

    private static final Provider BC = new BouncyCastleProvider();

    /** A key of a container, with its certificate once one is put. */
    private static final class Slot {
        PrivateKey prv;
        PublicKey pub;
        int alg;
        X509Certificate cert;
        boolean exportable = true;
    }

    /** Slots by slotIndex: RSA sign, RSA exchange, GOST sign, GOST exchange. */
    private static final class Container {
        final int id;
        final Slot[] slots = new Slot[4];

        Container(int id) {
            this.id = id;
        }
    }

    private static final class Card {
        byte[] label = "SKS SOFT TOKEN".getBytes();
        byte[] serial = new byte[8];
        String reader;
        String pin, puk;
        int pinTries, pukTries;
        boolean accepted;
        final List<Container> containers = new ArrayList<>();
        Container current;
    }

    private static final class CodeException extends Exception {
        final int code;

        CodeException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Op {
        void run() throws Throwable;
    }

    private static List<X509Certificate> roots = new ArrayList<>();
    private static final List<Card> cards = new ArrayList<>();
    private static Card card;
    private static final Map<String, Container> csp = new HashMap<>();
    private static int prov = -1;
    private static String cntName;
    private static int usage = 1;
    private static final Map<Integer, Object[]> funCtxs = new HashMap<>();
    private static final Map<Long, MessageDigest> digesters = new HashMap<>();
    private static long seq;
    private static int lang;

    private SoftToken() {
    }

    /** Runs one call; a failure goes to the context as the native layer reports it. */
    private static synchronized int run(SKSEngineCtx ctx, Op op) {
        try {
            op.run();
            return SUCCESS;
        } catch (CodeException ex) {
            return fail(ctx, ex.code, ex.getMessage(), ex);
        } catch (Throwable t) {
            return fail(ctx, ERR_INTERNAL, t.toString(), t);
        }
    }

    private static int fail(SKSEngineCtx ctx, int code, String msg, Throwable t) {
        ctx.setErrMessage(msg.getBytes());
        ctx.setMajorErrCode(code);
        ctx.setThrowable(t);
        return code;
    }

    //---------------------------------------------------------------- layer

    static int init(SKSEngineCtx ctx, byte[] funLogName, byte[] funLogLvl, byte[] baseDir, byte[] rootCerts, Object loader) {
        return run(ctx, () -> {
            List<X509Certificate> lst = new ArrayList<>();
            if (rootCerts != null && rootCerts.length > 0) {
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(rootCerts))) {
                    lst.add((X509Certificate) c);
                }
            }
            roots = lst;
            cards.clear();
            for (int i = 1; i <= 2; i++) {
                Card c = new Card();
                new SecureRandom().nextBytes(c.serial);
                c.reader = "SKS soft token reader " + i;
                cards.add(c);
            }
            card = cards.get(0);
        });
    }

    static int clean(SKSEngineCtx ctx) {
        return run(ctx, SoftToken::ftcgpk_exe_end);
    }

    static synchronized void ftcgpk_exe_end() {
        for (Card c : cards) {
            c.accepted = false;
        }
    }

    static synchronized void set_lang(int langId) {
        lang = langId;
    }

    static int get_dll_version() {
        return 9;
    }

    //---------------------------------------------------------------- card

    static int acceptCard(SKSEngineCtx ctx) {
        return run(ctx, SoftToken::accept);
    }

    static int changeCardPIN(SKSEngineCtx ctx) {
        return run(ctx, () -> change(true));
    }

    static int changeCardPUC(SKSEngineCtx ctx) {
        return run(ctx, () -> change(false));
    }

    static int unblockCardPIN(SKSEngineCtx ctx) {
        return run(ctx, () -> {
            Card c = card();
            if (c.pin == null) {
                accept();
                return;
            }
            byte[] puk = new byte[CODE_BUF], pin = new byte[CODE_BUF];
            sksj.gui_unlock_pin(CARD_PROD_TYPE, notBlocked(c.pukTries), puk, pin);
            verify(false, code(puk));
            c.pin = code(pin);
            c.pinTries = PIN_TRIES;
        });
    }

    static int getCardType(SKSEngineCtx ctx, int[] type) {
        return run(ctx, () -> {
            card();
            type[0] = CARD_APP_TYPE;
        });
    }

    static int getCardSerial(SKSEngineCtx ctx, ByteArrayOutputStream serial) {
        return run(ctx, () -> serial.write(card().serial));
    }

    static int putCardLabel(SKSEngineCtx ctx, byte[] label) {
        return run(ctx, () -> {
            login();
            card().label = label.clone();
        });
    }

    static synchronized int get_prvkey_flags() {
        // no SafeTouch; the GOST algorithm of the current card key from bit 1 on
        Container c = card == null ? null : card.current;
        Slot s = c == null ? null : c.slots[slotIndex(true, usage)];
        return s == null ? 0 : s.alg << 1;
    }

    static int getCardCertsExistenceMask(SKSEngineCtx ctx, int[] mask) {
        return run(ctx, () -> mask[0] = certMask(card()));
    }

    static int getCurrentCardInfo(SKSEngineCtx ctx, byte[][] lsr, int[] itc) {
        return run(ctx, () -> info(card(), lsr, itc));
    }

    private static void info(Card c, byte[][] lsr, int[] itc) {
        lsr[0] = c.label;
        lsr[1] = c.serial;
        lsr[2] = c.reader.getBytes();
        lsr[3] = new byte[0];
        lsr[4] = ("AUX" + hex(c.serial)).getBytes();
        itc[0] = CARD_PROD_TYPE;
        itc[1] = CARD_APP_TYPE;
        itc[2] = certMask(c);
        itc[3] = 0;
        itc[4] = GOST2012_256;
        itc[5] = Engine.IDX_HASH_GOST2012_512;
    }

    /** One array per value, in the order of Engine's IDX_CARD_*S, with one entry per card. */
    static int getCardsInfo(SKSEngineCtx ctx, Object[] res) {
        return run(ctx, () -> {
            int n = cards.size();
            byte[][][] lsr = new byte[5][n][];
            int[][] itc = new int[6][n];
            for (int i = 0; i < n; i++) {
                byte[][] l = new byte[5][];
                int[] t = new int[6];
                info(cards.get(i), l, t);
                for (int k = 0; k < 5; k++) {
                    lsr[k][i] = l[k];
                }
                for (int k = 0; k < 6; k++) {
                    itc[k][i] = t[k];
                }
            }
            Object[] all = {lsr[0], lsr[1], lsr[2], itc[0], itc[1], itc[2], lsr[3], itc[3], lsr[4], itc[4], itc[5]};
            System.arraycopy(all, 0, res, 0, all.length);
        });
    }

    static int setCardByHandle(SKSEngineCtx ctx, int cardId, byte[] serialId) {
        return run(ctx, () -> {
            for (Card c : cards) {
                if (cardId == CARD_PROD_TYPE && Arrays.equals(serialId, c.serial)) {
                    card = c;
                    return;
                }
            }
            throw new CodeException(ERR_GPK, "no card " + cardId + ":" + hex(serialId));
        });
    }

    static int getCardContainers(SKSEngineCtx ctx, Object[] res) {
        return run(ctx, () -> {
            List<Container> lst = card().containers;
            int[] ids = new int[lst.size()];
            byte[][][] slots = new byte[4][lst.size()][];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = lst.get(i).id;
                for (int k = 0; k < 4; k++) {
                    Slot s = lst.get(i).slots[k];
                    // no key: null, a key without certificate: empty
                    slots[k][i] = s == null ? null : s.cert == null ? new byte[0] : s.cert.getEncoded();
                }
            }
            res[0] = ids;
            System.arraycopy(slots, 0, res, 1, 4);
        });
    }

    static int setCardContainer(SKSEngineCtx ctx, int id, int flags) {
        return run(ctx, () -> card().current = cardContainer(id));
    }

    static int deleteCardContainer(SKSEngineCtx ctx, int id, int flags) {
        return run(ctx, () -> {
            Container cn = cardContainer(id);
            login();
            // bit k of flags keeps slot k
            boolean empty = true;
            for (int k = 0; k < 4; k++) {
                if ((flags & (1 << k)) == 0) {
                    cn.slots[k] = null;
                }
                empty &= cn.slots[k] == null;
            }
            if (empty) {
                card.containers.remove(cn);
                if (card.current == cn) {
                    card.current = null;
                }
            }
        });
    }

    //---------------------------------------------------------------- providers

    static int getProviders(SKSEngineCtx ctx, int[] res) {
        return run(ctx, () -> {
            res[0] = (1 << Engine.IDX_PROVIDER_FTCGPK) | (1 << Engine.IDX_PROVIDER_MS_RSA) | (1 << Engine.IDX_PROVIDER_FTCGPK_GOST);
            res[1] = 3;
        });
    }

    static int setProv(SKSEngineCtx ctx, int provId, byte[] name, int flag) {
        return run(ctx, () -> {
            if (provId != Engine.IDX_PROVIDER_FTCGPK && provId != Engine.IDX_PROVIDER_MS_RSA
                    && provId != Engine.IDX_PROVIDER_FTCGPK_GOST) {
                throw new CodeException(ERR_INTERNAL, "provider " + provId + " is not installed");
            }
            prov = provId;
            cntName = cstr(name, 0);
        });
    }

    static int terminateProv(SKSEngineCtx ctx) {
        return run(ctx, () -> prov = -1);
    }

    static int clearContainer(SKSEngineCtx ctx) {
        // a memory container is emptied; keys on the card stay there
        return run(ctx, () -> {
            if (!onCard()) {
                csp.remove(cntName);
            }
        });
    }

    static int getFunCtx(SKSEngineCtx ctx, int[] res) {
        return run(ctx, () -> {
            res[0] = (int) ++seq;
            funCtxs.put(res[0], new Object[]{prov, cntName, usage});
        });
    }

    static int setFunCtx(SKSEngineCtx ctx, int funCtxId) {
        return run(ctx, () -> {
            Object[] f = funCtxs.get(funCtxId);
            if (f == null) {
                throw new CodeException(ERR_INTERNAL, "no function context " + funCtxId);
            }
            prov = (Integer) f[0];
            cntName = (String) f[1];
            usage = (Integer) f[2];
        });
    }

    //---------------------------------------------------------------- keys

    static int importKey(SKSEngineCtx ctx, byte[] file, byte[] pswd, int mode) {
        return run(ctx, () -> {
            if (file[0] == 1) {
                // the key of this usage in the current container
                usage = usage(file[1]);
                if (onCard()) {
                    login();
                }
                return;
            }
            String path = cstr(file, 1);
            if (!new File(path).isFile()) {
                throw new CodeException(ERR_UNRECOVERY_KEY, "no key file " + path);
            }
            char[] pw = pswd == null ? null : cstr(pswd, 0).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", BC);
            try (InputStream is = new FileInputStream(path)) {
                ks.load(is, pw);
            } catch (IOException ex) {
                throw new CodeException(ERR_INVALID_PASSWORD, ex.getMessage());
            }
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias)) {
                    Slot s = new Slot();
                    s.prv = (PrivateKey) ks.getKey(alias, pw);
                    s.cert = (X509Certificate) ks.getCertificate(alias);
                    s.alg = s.prv instanceof RSAPrivateCrtKey ? RSA : GOST2001;
                    s.pub = s.cert != null ? decodeKey(s.cert.getPublicKey().getEncoded()) : publicOf(s.prv);
                    s.exportable = mode == 0;
                    if ((s.alg != RSA) != gost()) {
                        throw new CodeException(ERR_KEY_NONE, "the key of " + path + " doesn't fit the provider");
                    }
                    if (onCard()) {
                        login();
                    }
                    // a key from a file is the signing key of the container
                    container(true).slots[slotIndex(gost(), 1)] = s;
                    usage = 1;
                    return;
                }
            }
            throw new CodeException(ERR_KEY_NONE, "no key in " + path);
        });
    }

    static int exportKey(SKSEngineCtx ctx, int keyUsage, byte[] file, byte[] pswd, int includeChain) {
        return run(ctx, () -> {
            Slot s = slot(keyUsage);
            if (file == null) {
                return; // the key stays where it is, on the card or in the container
            }
            if (!s.exportable) {
                throw new CodeException(ERR_UNRECOVERY_KEY, "the key is not exportable");
            }
            char[] pw = pswd == null ? new char[0] : cstr(pswd, 0).toCharArray();
            byte[] out;
            if (s.cert == null) {
                out = FunPFX.storeKey(keyUsage, s.prv.getEncoded(), pw);
            } else {
                List<X509Certificate> chain = includeChain != 0 ? chain(s.cert) : Arrays.asList(s.cert);
                KeyStore ks = KeyStore.getInstance("PKCS12", BC);
                ks.load(null, null);
                ks.setKeyEntry(String.valueOf(keyUsage), s.prv, pw, chain.toArray(new Certificate[0]));
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                ks.store(bo, pw);
                out = bo.toByteArray();
            }
            Files.write(Paths.get(cstr(file, 0)), out);
        });
    }

    static int genKeyPair(SKSEngineCtx ctx, int flags) {
        return run(ctx, () -> {
            int u = flags & 1, size = flags >> 1;
            if (onCard()) {
                login();
            }
            Slot s = new Slot();
            KeyPairGenerator g;
            if (!gost()) {
                s.alg = RSA;
                g = KeyPairGenerator.getInstance("RSA");
                g.initialize(size == 1 ? 1024 : size == 2 ? 4096 : size == 3 ? 2048 : rootKeySize());
            } else {
                // IDX_PRVKEY_*: 0 default, 1 GOST 2001, 2 GOST 2012 256 bit, 3 GOST 2012 512 bit
                if (size == 3) {
                    throw new CodeException(ERR_INTERNAL, "GOST R 34.10-2012 512 bit keys are not supported");
                }
                s.alg = size == 1 ? GOST2001 : GOST2012_256;
                g = KeyPairGenerator.getInstance("ECGOST3410", BC);
                g.initialize(new ECNamedCurveGenParameterSpec(GOST_CURVE));
            }
            KeyPair kp = g.generateKeyPair();
            s.prv = kp.getPrivate();
            s.pub = kp.getPublic();
            container(true).slots[slotIndex(gost(), u)] = s;
            usage = u;
        });
    }

    /** Engine.isKeyExist */
    static int genCertRequest(SKSEngineCtx ctx, int toSign) {
        return run(ctx, () -> slot(toSign));
    }

    static int genCertRequestPKCS10(SKSEngineCtx ctx, int keyUsage, byte[] subjDN, byte[] cert, ByteArrayOutputStream req,
                                    int paired, byte[] ekuOIDs) {
        return run(ctx, () -> {
            Slot s = slot(keyUsage);
            X500Name subject;
            if (cert != null) {
                subject = X500Name.getInstance(parse(cert).getSubjectX500Principal().getEncoded());
            } else {
                // a DN string names its last RDN first, as the JDK and Windows write it
                List<RDN> rdns = Arrays.asList(new X500Name(cstr(subjDN, 0)).getRDNs());
                Collections.reverse(rdns);
                subject = new X500Name(rdns.toArray(new RDN[0]));
            }
            ExtensionsGenerator ext = new ExtensionsGenerator();
            // a paired key serves both signing and encryption
            ext.addExtension(Extension.keyUsage, true,
                    new KeyUsage(paired != 0 ? SIGN_BITS | CRYPT_BITS : keyUsage == 1 ? SIGN_BITS : CRYPT_BITS));
            String eku = ekuOIDs == null ? "" : cstr(ekuOIDs, 0).trim();
            if (!eku.isEmpty()) {
                List<KeyPurposeId> ids = new ArrayList<>();
                for (String oid : eku.split(",")) {
                    ids.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oid.trim())));
                }
                ext.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(ids.toArray(new KeyPurposeId[0])));
            }
            PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(subject, publicKeyInfo(s));
            b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate());
            req.write(b.build(signer(s)).getEncoded());
        });
    }

    static int putCertificate(SKSEngineCtx ctx, byte[] cer, boolean[] res) {
        return run(ctx, () -> {
            X509Certificate c = parse(cer);
            byte[] key = keyBits(c.getPublicKey().getEncoded());
            if (onCard()) {
                login();
            }
            Container cn = container(false);
            for (int u = 0; cn != null && u < 2; u++) {
                Slot s = cn.slots[slotIndex(gost(), u)];
                if (s != null && s.pub != null && Arrays.equals(key, keyBits(s.pub.getEncoded()))) {
                    try {
                        chain(c);
                    } catch (CodeException ex) {
                        res[0] = false;
                        return;
                    }
                    s.cert = c;
                    res[0] = true;
                    return;
                }
            }
            throw new CodeException(ERR_KEY_NONE, "no key for the certificate " + c.getSubjectX500Principal());
        });
    }

    static int getCertificate(SKSEngineCtx ctx, int keyUsage, ByteArrayOutputStream cer) {
        // nothing is written when the slot holds no certificate
        return run(ctx, () -> {
            Container cn = container(false);
            Slot s = cn == null ? null : cn.slots[slotIndex(gost(), usage(keyUsage))];
            if (s != null && s.cert != null) {
                cer.write(s.cert.getEncoded());
            }
        });
    }

    //---------------------------------------------------------------- crypto

    static int sign(SKSEngineCtx ctx, byte[] data, ByteArrayOutputStream signBuf, ByteArrayOutputStream addBuf) {
        return run(ctx, () -> {
            Slot s = slot(usage);
            if (onCard()) {
                login();
            }
            signBuf.write(sign(s, data));
        });
    }

    /** publicKey is a certificate when addBuf is given, else an encoded public key. */
    static int verify(SKSEngineCtx ctx, byte[] data, byte[] sign, byte[] publicKey, boolean[] res, ByteArrayOutputStream addBuf) {
        return run(ctx, () -> {
            X509Certificate cert = addBuf == null ? null : parse(publicKey);
            List<X509Certificate> chain = cert == null ? null : chain(cert);
            res[0] = verify(decodeKey(cert == null ? publicKey : cert.getPublicKey().getEncoded()), data, sign);
            if (!res[0]) {
                throw new CodeException(ERR_BAD_SIGNATURE, "bad signature");
            }
            if (chain != null) {
                addBuf.write(dnInfo(chain));
                checkValidity(ctx, chain);
            }
        });
    }

    static int cms_sign(SKSEngineCtx ctx, int keyUsage, byte[] data, ByteArrayOutputStream sign) {
        return run(ctx, () -> {
            Slot s = slot(keyUsage);
            if (s.cert == null) {
                throw new CodeException(ERR_KEY_NONE, "the key has no certificate");
            }
            if (onCard()) {
                login();
            }
            MessageDigest md = s.alg == RSA ? MessageDigest.getInstance("SHA-1") : MessageDigest.getInstance(DIGESTS[s.alg - 1], BC);
            AlgorithmIdentifier digestId = new AlgorithmIdentifier(s.alg == RSA ? new ASN1ObjectIdentifier("1.3.14.3.2.26")
                    : s.alg == GOST2001 ? CryptoProObjectIdentifiers.gostR3411 : new ASN1ObjectIdentifier("1.2.643.7.1.1.2.2"));
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            JcaX509CertificateHolder holder = new JcaX509CertificateHolder(s.cert);
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(id -> new DigestCalculator() {
                final ByteArrayOutputStream buf = new ByteArrayOutputStream();

                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return digestId;
                }

                public OutputStream getOutputStream() {
                    return buf;
                }

                public byte[] getDigest() {
                    return md.digest(buf.toByteArray());
                }
            }).build(signer(s), holder));
            gen.addCertificate(holder);
            sign.write(gen.generate(new CMSProcessableByteArray(cstr(data, 0).getBytes()), true).getEncoded());
        });
    }

    static int validateCertificatesChain(SKSEngineCtx ctx, byte[] cer, ByteArrayOutputStream dn) {
        return run(ctx, () -> {
            List<X509Certificate> chain = chain(parse(cer));
            dn.write(dnInfo(chain));
            checkValidity(ctx, chain);
        });
    }

    static int updateDigest(SKSEngineCtx ctx, int hashAlg, byte[] data) {
        return run(ctx, () -> digester(ctx, hashAlg).update(data));
    }

    static int calculateDigest(SKSEngineCtx ctx, int hashAlg, byte[] data, ByteArrayOutputStream res) {
        return run(ctx, () -> {
            MessageDigest md = digester(ctx, hashAlg);
            if (data != null) {
                md.update(data);
            }
            res.write(md.digest());
            resetDigest(ctx);
        });
    }

    static int resetDigest(SKSEngineCtx ctx) {
        return run(ctx, () -> {
            if (ctx.isDigesterHandleValid()) {
                digesters.remove(ctx.getDigesterHandle());
            }
            ctx.clearDigesterHandle();
        });
    }

    //---------------------------------------------------------------- internals

    private static MessageDigest digester(SKSEngineCtx ctx, int hashAlg) throws Exception {
        MessageDigest md = ctx.isDigesterHandleValid() ? digesters.get(ctx.getDigesterHandle()) : null;
        if (md == null) {
            md = MessageDigest.getInstance(DIGESTS[hashAlg], BC);
            digesters.put(++seq, md);
            ctx.setDigesterHandle(seq);
        }
        return md;
    }

    private static Card card() throws CodeException {
        if (card == null) {
            throw new CodeException(ERR_GPK, "no smart card");
        }
        return card;
    }

    private static boolean onCard() {
        return prov == Engine.IDX_PROVIDER_FTCGPK || prov == Engine.IDX_PROVIDER_FTCGPK_GOST;
    }

    private static boolean gost() {
        return prov == Engine.IDX_PROVIDER_FTCGPK_GOST;
    }

    private static int slotIndex(boolean gost, int keyUsage) {
        return (gost ? 2 : 0) + (keyUsage == 1 ? 0 : 1);
    }

    /**
     * A key usage; one that names none (-1 of a file load parameter, as SKSJ's importKey hands a
     * card) is the usage of the key the layer works with.
     */
    private static int usage(int keyUsage) {
        return keyUsage == 0 || keyUsage == 1 ? keyUsage : usage;
    }

    private static Container container(boolean create) throws CodeException {
        if (prov < 0) {
            throw new CodeException(ERR_INTERNAL, "no provider set");
        }
        if (!onCard()) {
            Container cn = csp.get(cntName);
            if (cn == null && create) {
                csp.put(cntName, cn = new Container(0));
            }
            return cn;
        }
        Card c = card();
        if (c.current == null && !c.containers.isEmpty()) {
            c.current = c.containers.get(0);
        } else if (c.current == null && create) {
            int id = 1;
            for (Container cn : c.containers) {
                id = Math.max(id, cn.id + 1);
            }
            c.containers.add(c.current = new Container(id));
        }
        return c.current;
    }

    private static Container cardContainer(int id) throws CodeException {
        for (Container cn : card().containers) {
            if (cn.id == id) {
                return cn;
            }
        }
        throw new CodeException(ERR_GPK, "no container " + id);
    }

    private static Slot slot(int keyUsage) throws CodeException {
        Container cn = container(false);
        Slot s = cn == null ? null : cn.slots[slotIndex(gost(), keyUsage)];
        if (s == null) {
            throw new CodeException(ERR_KEY_NONE, "no key");
        }
        return s;
    }

    private static int certMask(Card c) {
        int mask = 0;
        for (Container cn : c.containers) {
            for (int k = 0; k < 4; k++) {
                mask |= cn.slots[k] != null && cn.slots[k].cert != null ? 1 << k : 0;
            }
        }
        return mask;
    }

    /** Asks the PIN unless the card is accepted already. */
    private static void login() throws Throwable {
        if (!card().accepted) {
            accept();
        }
    }

    private static void accept() throws Throwable {
        Card c = card();
        if (c.pin == null) {
            // a new card: the user sets its PIN and PUK
            byte[] pin = new byte[CODE_BUF], puk = new byte[CODE_BUF];
            sksj.gui_accept_initial_pin(PIN_NUMBER.PIN_CODE, PIN_TRIES, pin);
            String p = code(pin);
            sksj.gui_accept_initial_pin(PIN_NUMBER.PUK_CODE, PUK_TRIES, puk);
            c.puk = code(puk);
            c.pin = p;
            c.pinTries = PIN_TRIES;
            c.pukTries = PUK_TRIES;
            c.accepted = true;
            return;
        }
        while (true) {
            byte[] pin = new byte[CODE_BUF];
            sksj.gui_accept_pin(PIN_NUMBER.PIN_CODE, notBlocked(c.pinTries), msg(MSG_REASON), pin);
            String code = code(pin); // a cancel is not retried
            try {
                verify(true, code);
                c.accepted = true;
                return;
            } catch (CodeException ex) {
                if (c.pinTries == 0 || sksj.MessageBox(ex.getMessage(), msg(MSG_CAPTION),
                        MessageUIYNCallback.MB_RETRY_CANCEL | MessageUIYNCallback.MB_ICON_EXCLAMATION) != MessageUIYNCallback.ID_RETRY) {
                    throw ex;
                }
            }
        }
    }

    private static void change(boolean pinCode) throws Throwable {
        Card c = card();
        if (c.pin == null) {
            accept();
            return;
        }
        byte[] cur = new byte[CODE_BUF], newBuf = new byte[CODE_BUF];
        sksj.gui_change_pin(CARD_PROD_TYPE, pinCode ? PIN_NUMBER.PIN_CODE : PIN_NUMBER.PUK_CODE,
                notBlocked(pinCode ? c.pinTries : c.pukTries), cur, newBuf);
        String old = code(cur), newCode = code(newBuf);
        verify(pinCode, old);
        if (pinCode) {
            c.pin = newCode;
        } else {
            c.puk = newCode;
        }
    }

    private static int notBlocked(int tries) throws CodeException {
        if (tries == 0) {
            sksj.MessageBox(msg(MSG_BLOCKED), msg(MSG_CAPTION), MessageUIYNCallback.MB_OK | MessageUIYNCallback.MB_ICON_EXCLAMATION);
            throw new CodeException(ERR_GPK, msg(MSG_BLOCKED));
        }
        return tries;
    }

    private static void verify(boolean pinCode, String value) throws CodeException {
        Card c = card();
        if (value.equals(pinCode ? c.pin : c.puk)) {
            if (pinCode) {
                c.pinTries = PIN_TRIES;
            } else {
                c.pukTries = PUK_TRIES;
            }
            return;
        }
        c.accepted &= !pinCode;
        throw new CodeException(ERR_INVALID_PASSWORD, msg(MSG_WRONG_CODE, pinCode ? --c.pinTries : --c.pukTries));
    }

    /** The code the user gave; none means the dialog was cancelled. */
    private static String code(byte[] buf) throws CodeException {
        String s = cstr(buf, 0);
        if (s.isEmpty()) {
            throw new CodeException(ERR_CANCELLED, "cancelled");
        }
        return s;
    }

    private static String msg(int id, Object... args) {
        return String.format(MSG[id][lang == 0 ? 0 : 1], args);
    }

    private static String cstr(byte[] b, int from) {
        int end = from;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from);
    }

    private static String hex(byte[] b) {
        return String.format("%0" + (2 * b.length) + "X", new BigInteger(1, b));
    }

    private static X509Certificate parse(byte[] cer) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cer));
    }

    /** RSA size of the largest root key, 2048 without roots. */
    private static int rootKeySize() {
        int size = 0;
        for (X509Certificate r : roots) {
            if (r.getPublicKey() instanceof RSAPublicKey) {
                size = Math.max(size, ((RSAPublicKey) r.getPublicKey()).getModulus().bitLength());
            }
        }
        return size == 0 ? 2048 : size;
    }

    /** The certificate and its issuers up to a self-signed one of the roots. */
    private static List<X509Certificate> chain(X509Certificate cert) throws CodeException {
        List<X509Certificate> res = new ArrayList<>();
        res.add(cert);
        for (X509Certificate cur = cert; ; ) {
            X509Certificate next = null;
            for (X509Certificate r : roots) {
                if (r.getSubjectX500Principal().equals(cur.getIssuerX500Principal()) && signedBy(cur, r)) {
                    next = r;
                }
            }
            if (next == null || res.size() > 10) {
                throw new CodeException(ERR_CRYPT_E_NOT_FOUND, "no trusted issuer of " + cur.getSubjectX500Principal());
            }
            if (next.equals(cur)) {
                return res;
            }
            res.add(cur = next);
        }
    }

    private static boolean signedBy(X509Certificate c, X509Certificate issuer) {
        try {
            if (c.getSigAlgOID().startsWith("1.2.643.")) {
                return verify(decodeKey(issuer.getPublicKey().getEncoded()), c.getTBSCertificate(), c.getSignature());
            }
            c.verify(issuer.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void checkValidity(SKSEngineCtx ctx, List<X509Certificate> chain) throws CodeException {
        for (X509Certificate c : chain) {
            try {
                c.checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
                ctx.setCertExpired(true);
                throw new CodeException(ERR_CERT_EXPIRED, ex.getMessage());
            }
        }
    }

    private static byte[] dnInfo(List<X509Certificate> chain) {
        StringBuilder sb = new StringBuilder();
        for (X509Certificate c : chain) {
            sb.append(sb.length() == 0 ? "" : "\n").append(c.getSubjectX500Principal().getName());
        }
        return sb.toString().getBytes();
    }

    private static byte[] keyBits(byte[] spki) {
        return SubjectPublicKeyInfo.getInstance(spki).getPublicKeyData().getBytes();
    }

    /** A public key from its X.509 encoding; a GOST 2012 key is read as the 2001 key it equals. */
    private static PublicKey decodeKey(byte[] spki) throws Exception {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(spki);
        ASN1ObjectIdentifier oid = info.getAlgorithm().getAlgorithm();
        if (oid.equals(PKCSObjectIdentifiers.rsaEncryption)) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        }
        if (oid.equals(GOST2012_256_KEY)) {
            GOST3410PublicKeyAlgParameters p = GOST3410PublicKeyAlgParameters.getInstance(info.getAlgorithm().getParameters());
            info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001,
                    new GOST3410PublicKeyAlgParameters(p.getPublicKeyParamSet(), CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet)),
                    info.getPublicKeyData().getBytes());
            return new Gost2012Key(KeyFactory.getInstance("ECGOST3410", BC).generatePublic(new X509EncodedKeySpec(info.getEncoded())));
        }
        return KeyFactory.getInstance("ECGOST3410", BC).generatePublic(new X509EncodedKeySpec(spki));
    }

    /** Marks a GOST key as a GOST R 34.10-2012 one, which signs GOST R 34.11-2012 digests. */
    private static final class Gost2012Key implements PublicKey {
        final PublicKey key;

        Gost2012Key(PublicKey key) {
            this.key = key;
        }

        public String getAlgorithm() {
            return key.getAlgorithm();
        }

        public String getFormat() {
            return key.getFormat();
        }

        public byte[] getEncoded() {
            return key.getEncoded();
        }
    }

    private static PublicKey publicOf(PrivateKey prv) throws Exception {
        if (!(prv instanceof RSAPrivateCrtKey)) {
            return null;
        }
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) prv;
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }

    private static SubjectPublicKeyInfo publicKeyInfo(Slot s) throws CodeException {
        if (s.pub == null) {
            throw new CodeException(ERR_KEY_NONE, "no public key");
        }
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(s.pub.getEncoded());
        if (s.alg != GOST2012_256) {
            return info;
        }
        GOST3410PublicKeyAlgParameters p = GOST3410PublicKeyAlgParameters.getInstance(info.getAlgorithm().getParameters());
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(GOST2012_256_KEY,
                new GOST3410PublicKeyAlgParameters(p.getPublicKeyParamSet(), new ASN1ObjectIdentifier("1.2.643.7.1.1.2.2"))),
                info.getPublicKeyData().getBytes());
    }

    private static ContentSigner signer(Slot s) {
        AlgorithmIdentifier id = new AlgorithmIdentifier(s.alg == RSA ? PKCSObjectIdentifiers.sha1WithRSAEncryption
                : s.alg == GOST2001 ? CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001 : GOST2012_256_SIG);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return id;
            }

            public OutputStream getOutputStream() {
                return buf;
            }

            public byte[] getSignature() {
                try {
                    return sign(s, buf.toByteArray());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
    }

    /** SHA1withRSA, or GOST R 34.10 as s || r of 32 bytes each over the GOST R 34.11 digest. */
    private static byte[] sign(Slot s, byte[] data) throws Exception {
        if (s.alg == RSA) {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(s.prv);
            sig.update(data);
            return sig.sign();
        }
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, ECUtil.generatePrivateKeyParameter(s.prv));
        BigInteger[] rs = signer.generateSignature(MessageDigest.getInstance(DIGESTS[s.alg - 1], BC).digest(data));
        byte[] res = new byte[64];
        put(rs[1], res, 0);
        put(rs[0], res, 32);
        return res;
    }

    private static boolean verify(PublicKey pub, byte[] data, byte[] sign) throws Exception {
        if (pub instanceof RSAPublicKey) {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pub);
            sig.update(data);
            return sig.verify(sign);
        }
        boolean gost2012 = pub instanceof Gost2012Key;
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, ECUtil.generatePublicKeyParameter(gost2012 ? ((Gost2012Key) pub).key : pub));
        byte[] hash = MessageDigest.getInstance(DIGESTS[gost2012 ? 1 : 0], BC).digest(data);
        return sign.length == 64 && signer.verifySignature(hash,
                new BigInteger(1, Arrays.copyOfRange(sign, 32, 64)), new BigInteger(1, Arrays.copyOfRange(sign, 0, 32)));
    }

    private static void put(BigInteger v, byte[] to, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, to, off + 32 - n, n);
    }
}
