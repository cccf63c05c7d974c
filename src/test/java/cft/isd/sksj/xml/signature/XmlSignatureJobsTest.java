package cft.isd.sksj.xml.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.host.Host;
import cft.isd.ui.view.impl.swing.Ui;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.filemanager.FileManagerServer;

/**
 * XML signatures, the signature queue, templates and attachments through the program's requests
 * (P8, P9, P10, P12, P13), with a key of the test CA in a file store of the SUN provider (a GOST
 * card key for the standard format) and the file-manager stand-in as TRNMOD.
 */
public class XmlSignatureJobsTest {

    private static final String PAYMENT = "<payment document_type=\"d\"><sum>17</sum></payment>";
    private static final String NOTE = "<note document_type=\"a\"><text>seen</text></note>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A dialog left open holds the host: the test fails instead of waiting for ever. */
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    private File keys;
    private X509Certificate cert;
    private FileManagerServer server;
    private final FileManagerClient client = new FileManagerClient();

    @Before
    public void start() throws Exception {
        Host.call("resetError");
        assertEquals("{}", Host.call("clean"));
        assertEquals("{}", Host.call("setLanguage", "en"));
        keys = tmp.newFolder("keys");
        SKSJ_CONFIG.KEY_STORE.set(keys.getPath() + "/");
        cert = pfx(true);
        assertEquals(bool(true), Host.call("setProvider", 11));
        server = new FileManagerServer(0);
        assertEquals("{}", Host.call("setTRNMOD", server.getUrl()));
        assertEquals("{}", Host.call("setHashAlgorithm", ""));
        assertEquals("{}", Host.call("setStandardXMLDSig", 0));
        assertEquals("{}", Host.call("disableAttachInfoStrongMode", false));
        assertEquals("{}", Host.call("clearSignatureQuery"));
        assertEquals("{}", Host.call("removeURI"));
    }

    @After
    public void stop() throws Exception {
        Ui.closeAll();
        server.close();
    }

    /**
     * A certificate of CN=Ivan Petrov for this key, issued by the test CA, or by itself when its
     * private key is given.
     */
    private static X509Certificate issue(SubjectPublicKeyInfo key, PrivateKey self) throws Exception {
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = XmlSignatureJobsTest.class.getResourceAsStream("/cft/isd/tools/resources/test-ca.p12")) {
            ca.load(in, "test".toCharArray());
        }
        String alias = ca.aliases().nextElement();
        X500Name subject = new X500Name("CN=Ivan Petrov");
        X500Name issuer = self != null ? subject : X500Name.getInstance(((X509Certificate) ca.getCertificate(alias)).getSubjectX500Principal().getEncoded());
        PrivateKey signer = self != null ? self : (PrivateKey) ca.getKey(alias, "test".toCharArray());
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L), subject, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * The key store prv_key.pfx (password "secret") with a new key and its certificate.
     */
    private X509Certificate pfx(boolean byTestCa) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        X509Certificate c = issue(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), byTestCa ? null : pair.getPrivate());
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        ks.load(null, null);
        ks.setKeyEntry("1", pair.getPrivate(), "secret".toCharArray(), new Certificate[]{c});
        try (FileOutputStream out = new FileOutputStream(new File(keys, "prv_key.pfx"))) {
            ks.store(out, "secret".toCharArray());
        }
        return c;
    }

    private static String bool(boolean value) {
        return "{\"result\":{\"type\":\"boolean\",\"value\":" + value + "}}";
    }

    private static String result(String type, Object value) {
        return "{\"result\":{\"type\":\"" + type + "\",\"value\":" + (value instanceof String ? "\"" + value + "\"" : value) + "}}";
    }

    private static String value(String reply) {
        assertTrue(reply, reply.startsWith("{\"result\":{\"type\":\"string\",\"value\":\""));
        return unescape(reply.substring(36, reply.length() - 3));
    }

    private static String unescape(String json) {
        return json.replace("\\\"", "\"").replace("\\/", "/").replace("\\n", "\n");
    }

    private static String answer(Future<String> reply) throws Exception {
        return reply.get(30, TimeUnit.SECONDS);
    }

    /**
     * Sends a request that loads the key from its file store: the password is typed on the
     * virtual keyboard.
     */
    private static Future<String> withKey(Callable<String> request) throws Exception {
        Future<String> reply = Ui.open(request);
        Window w = Ui.window("Security component");
        JPasswordField field = Ui.find(w, JPasswordField.class, f -> true).get(0);
        Ui.focus(field);
        Ui.type(w, "secret");
        SwingUtilities.invokeLater(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        while (w.isShowing()) {
            Thread.sleep(50);
        }
        return reply;
    }

    /**
     * The signature confirm dialog shows the document's HTML; a button answers it.
     */
    private static void confirm(String shown, String button) throws Exception {
        Window w = Ui.window("Signing the document");
        Ui.shows(w, shown);
        Ui.press(w, button);
    }

    /**
     * verifySignature's reply once its signatures dialog is closed; the dialog lists the signers
     * and the attachments, and shows the document's HTML when asked to.
     */
    private static String verify(String signed, boolean showDocument, int signers, String shown, String attachment) throws Exception {
        Future<String> reply = Ui.open(() -> Host.call("verifySignature", signed, showDocument));
        Window w = Ui.window("Signatures of the document");
        if (shown != null) {
            Ui.shows(w, shown);
        }
        JTable table = Ui.find(w, JTable.class, t -> t.getRowCount() > 0 && "Ivan Petrov".equals(t.getValueAt(0, 0))).get(0);
        assertEquals(signers, table.getRowCount());
        assertEquals("Valid", table.getValueAt(0, 2));
        if (attachment != null) {
            assertEquals(1, Ui.find(w, JTable.class, t -> t.getRowCount() > 0 && attachment.equals(t.getValueAt(0, 0))).size());
        }
        Ui.press(w, "OK");
        return answer(reply);
    }

    private static String verify(String signed, int signers) throws Exception {
        return verify(signed, false, signers, null, null);
    }

    private static void choose(File file) throws Exception {
        Window chooser = Ui.window("Choose a file");
        JFileChooser fc = Ui.find(chooser, JFileChooser.class, c -> true).get(0);
        SwingUtilities.invokeAndWait(() -> fc.setSelectedFile(file));
        Ui.pressButton(chooser, "Open");
    }

    private static String sha1(byte[] data) throws Exception {
        return "SHA-1=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void documentIsSignedWithTheLoadedKeyAndVerified() throws Exception {
        assertEquals("{}", Host.call("setHashAlgorithm", "sha256"));
        Future<String> reply = withKey(() -> Host.call("createSignature", PAYMENT));
        confirm("17", "Sign");
        String signed = value(answer(reply));
        assertTrue(signed, signed.contains("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>")
                && signed.contains(Base64.getEncoder().encodeToString(cert.getEncoded())));
        assertEquals(bool(true), verify(signed, true, 1, "17", null));
        assertEquals(bool(false), verify(signed.replace("<sum>17</sum>", "<sum>71</sum>"), 1));

        // a second signature over the signed document; a cancelled confirm signs nothing
        reply = Ui.open(() -> Host.call("createSignature", signed));
        confirm("17", "Sign");
        assertEquals(bool(true), verify(value(answer(reply)), 2));
        reply = Ui.open(() -> Host.call("createSignature", PAYMENT));
        confirm("17", "Cancel");
        assertEquals("{\"code\":1000,\"text\":\"Operation cancelled by user\"}", answer(reply));

        // the standard format signs with the same key
        assertEquals("{}", Host.call("setStandardXMLDSig", 1));
        reply = Ui.open(() -> Host.call("createSignature", PAYMENT));
        confirm("17", "Sign");
        assertEquals(bool(true), verify(value(answer(reply)), 1));
    }

    @Test
    public void certificateOutsideTheTrustedChainSignsNothing() throws Exception {
        pfx(false);
        Future<String> reply = withKey(() -> Host.call("createSignature", NOTE));
        assertTrue(answer(reply).startsWith("{\"code\":1020,\"text\":\"Certificate chain is not valid"));
    }

    /**
     * The standard format with a GOST key of a new smart card (its PIN and PUK set when the key is
     * made), signing an attachment too.
     */
    @Test
    public void standardXmlDsigFormatWithACardKey() throws Exception {
        assertEquals("{}", Host.call("destroy"));
        assertEquals("{}", Host.call("init"));
        assertEquals(bool(true), Host.call("setProvider", 8));
        Future<String> reply = Ui.open(() -> Host.call("genRequestCert", 3, "CN=Ivan Petrov", ""));
        for (String title : new String[]{"Set the PIN code", "Set the PUK code"}) {
            Window w = Ui.window(title);
            List<JPasswordField> fields = Ui.find(w, JPasswordField.class, f -> true);
            SwingUtilities.invokeAndWait(() -> fields.forEach(f -> f.setText("1234")));
            Ui.press(w, "Confirm");
            while (w.isShowing()) {
                Thread.sleep(50);
            }
        }
        String request = value(answer(reply)).replaceAll("-----[A-Z ]+-----", "");
        SubjectPublicKeyInfo key = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(request)).getSubjectPublicKeyInfo();
        assertEquals(bool(true), Host.call("putCert", 1, Base64.getEncoder().encodeToString(issue(key, null).getEncoded())));

        String uri = client.post(file("data.bin", "binary data"), server.getUrl(), "data.bin");
        assertEquals(bool(true), Host.call("addURI", uri));
        assertEquals("{}", Host.call("setStandardXMLDSig", 1));
        assertEquals(result("int", 1), Host.call("getStandardXMLDSig"));
        reply = Ui.open(() -> Host.call("createSignatureEx", "sign_single", NOTE, 0));
        Ui.press(Ui.window("Security component"), "Sign");
        String signed = value(answer(reply));
        assertTrue(signed, signed.contains("Id=\"metaData\"") && signed.contains("URI=\"" + uri + "\""));
        assertEquals(bool(true), verify(signed, false, 1, null, "data.bin"));
        assertEquals(bool(false), verify(signed.replace("<text>seen</text>", "<text>seem</text>"), 1));

        assertEquals("{}", Host.call("setStandardXMLDSig", 7));
        assertEquals("{\"code\":1010,\"text\":\"Signature error\"}", Host.call("createSignature", NOTE));
    }

    @Test
    public void queueIsSignedTogether() throws Exception {
        File doc = file("note.xml", "<note document_type=\"a\"><text>from the file manager</text></note>");
        String docUri = client.post(doc, server.getUrl(), "note.xml");
        String dataUri = client.post(file("data.bin", "binary data"), server.getUrl(), "data.bin");
        assertEquals("{}", Host.call("createSignatureEx", "ADD_TO_QUERY", PAYMENT, 0));
        assertEquals("{}", Host.call("addURIToSignatureQuery", docUri, (int) doc.length()));
        assertEquals("{}", Host.call("addToSignatureQueryWithURI", NOTE, dataUri));
        Future<String> reply = withKey(() -> Host.call("signQuery"));
        confirm("17", "Sign");
        String list = answer(reply);
        assertTrue(list, list.startsWith("{\"result\":{\"type\":\"signedDataList\",\"numOfErrors\":0,"));
        Matcher signed = Pattern.compile("\"signedData\":\"(.*?[^\\\\])\"").matcher(list);
        for (String shown : new String[]{"17", "from the file manager", dataUri}) {
            assertTrue(list, signed.find());
            String s = unescape(signed.group(1));
            assertTrue(s, s.contains(shown));
            assertEquals(bool(true), verify(s, 1));
        }
        assertEquals("{}", Host.call("createSignatureEx", "ADD_TO_QUERY", NOTE, 0));
        assertEquals("{}", Host.call("clearSignatureQuery"));
        assertEquals("{\"result\":{\"type\":\"signedDataList\",\"numOfErrors\":0,\"signedDataTokens\":[]}}", Host.call("signQuery"));
    }

    @Test
    public void queueIsSignedOneByOne() throws Exception {
        String docUri = client.post(file("note.xml", NOTE), server.getUrl(), "note.xml");
        assertEquals("{}", Host.call("addToSignatureQuery", PAYMENT));
        assertEquals("{}", Host.call("createSignatureEx", "add_uri", docUri, 0));
        Future<String> reply = withKey(() -> Host.call("createSignatureEx", "SIGN_QUERY_START", "", 0));
        confirm("17", "Sign");
        assertEquals(bool(true), answer(reply));
        String token = "{\"result\":{\"type\":\"signedDataToken\",\"error\":0,\"displayable\":";
        String second = Host.call("signQueryByOne", 1);
        assertTrue(second, second.startsWith(token + "false,") && second.contains("<text>seen</text>"));
        String first = Host.call("createSignatureEx", "SIGN_QUERY_BY_1", "", 0);
        assertTrue(first, first.startsWith(token + "true,") && first.contains("<sum>17</sum>"));
        assertEquals("{}", Host.call("createSignatureEx", "SIGN_QUERY_STOP", "", 0));
        assertEquals("{\"code\":1009,\"text\":\"Illegal argument: No document at position [0]\"}", Host.call("signQueryByOne", 0));
        assertEquals("{\"code\":1024,\"text\":\"No document\"}", Host.call("startSignQuery"));
        assertEquals("{}", Host.call("stopSignQuery"));
        assertEquals("{}", Host.call("createSignatureEx", "add_to_query_with_uri", NOTE, docUri));
        assertEquals("{}", Host.call("createSignatureEx", "clear_query", "", 0));
        assertEquals("{\"result\":{\"type\":\"signedDataList\",\"numOfErrors\":0,\"signedDataTokens\":[]}}",
                Host.call("createSignatureEx", "SIGN_QUERY", "", 0));
        assertEquals("{\"code\":1010,\"text\":\"Incorrect option: SIGN_ALL\"}", Host.call("createSignatureEx", "SIGN_ALL", "", 0));
    }

    /**
     * Templates come signed, as the attachment of an .xmls document: stored by storeXsl, or
     * downloaded beside a remote template that a document names.
     */
    @Test
    public void templatesAreStoredCheckedAndShown() throws Exception {
        String[] names = {"sum" + System.nanoTime() + ".xsl", "remote" + System.nanoTime() + ".xsl"};
        byte[] xsl = ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
                + "<html><body>Sum due: <xsl:value-of select=\"//sum\"/></body></html></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8);
        String[] xmls = new String[2];
        assertEquals("{}", Host.call("disableAttachInfoStrongMode", true));
        for (int i = 0; i < 2; i++) {
            File template = file(names[i], new String(xsl, StandardCharsets.UTF_8));
            assertEquals(bool(true), Host.call("addLocalAndRemoteURI", template.getPath(), client.post(template, server.getUrl(), names[i])));
            Callable<String> sign = () -> Host.call("createSignature", "<template document_type=\"a\"/>");
            xmls[i] = value(answer(i == 0 ? withKey(sign) : Ui.open(sign)));
        }
        for (String name : names) {
            assertEquals(bool(false), Host.call("checkXsl", name, sha1(xsl)));
        }
        assertEquals("{}", Host.call("storeXsl", xmls[0], names[0]));
        assertEquals(bool(true), Host.call("checkXsl", names[0], sha1(xsl)));
        assertEquals(bool(false), Host.call("checkXsl", names[0], sha1(new byte[1])));
        client.recover(file("remote.xmls", xmls[1]), server.getUrl(), server.getUrl() + "/" + names[1].replace(".xsl", ".xmls"));

        for (String href : new String[]{names[0], server.getUrl() + "/" + names[1]}) {
            Future<String> reply = Ui.open(() -> Host.call("createSignature",
                    "<?xml-stylesheet type=\"text/xsl\" href=\"" + href + "?" + sha1(xsl) + "\"?>" + PAYMENT));
            confirm("Sum due: 17", "Cancel");
            answer(reply);
        }
        assertEquals(bool(true), Host.call("checkXsl", names[1], sha1(xsl)));
    }

    @Test
    public void attachmentsAreUploadedSignedAndVerified() throws Exception {
        assertEquals(result("string", server.getUrl()), Host.call("getTRNMOD"));
        File contract = file("contract.txt", "contract text");
        Future<String> reply = Ui.open(() -> Host.call("addFile"));
        choose(contract);
        assertEquals(bool(true), answer(reply));
        assertEquals(result("int", 1), Host.call("getURIListSize"));
        assertEquals(result("string", contract.getPath()), Host.call("getURIElement", 0));

        reply = withKey(() -> Host.call("createSignature", NOTE));
        Ui.press(Ui.window("Security component"), "Sign");
        String signed = value(answer(reply));
        assertEquals(result("int", 0), Host.call("getURIListSize"));
        assertEquals(bool(true), verify(signed, false, 1, null, "contract.txt"));
        Matcher uri = Pattern.compile("URI=\"(http[^\"]+)\"").matcher(signed);
        assertTrue(signed, uri.find());

        assertEquals(bool(true), Host.call("addURI", uri.group(1)));
        assertEquals(result("string", uri.group(1)), Host.call("getURIElement", 0));
        assertEquals("{}", Host.call("removeURI"));
        assertEquals(result("int", 0), Host.call("getURIListSize"));

        // the file changed on the file manager
        client.recover(file("changed.txt", "changed text"), server.getUrl(), uri.group(1));
        assertEquals(bool(false), verify(signed, 1));

        // a file the file manager doesn't have: the verifier asks for the local copy
        assertEquals(bool(true), Host.call("addLocalAndRemoteURI", contract.getPath(), server.getUrl() + "/none?localURI=contract.txt"));
        assertEquals("{}", Host.call("disableAttachInfoStrongMode", true));
        String unsent = value(Host.call("createSignature", NOTE));
        Future<String> verified = Ui.open(() -> Host.call("verifySignature", unsent, false));
        choose(contract);
        Ui.press(Ui.window("Signatures of the document"), "OK");
        assertEquals(bool(true), answer(verified));
    }
}
