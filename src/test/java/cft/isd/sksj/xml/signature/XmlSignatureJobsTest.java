/*
 * Signs, verifies, queues, stores templates and handles attachments through Host.call, while Ui
 * answers the Swing dialogs the host opens. Before each test, start clears the host's error, queue
 * and URI list, sets English so dialog titles match, and writes a new prv_key.pfx issued by the
 * test CA into a temporary folder that KEY_STORE names. It then picks provider 11 and sets a new
 * FileManagerServer as TRNMOD. A request that opens a dialog goes through Ui.open, which returns a
 * Future; the test finds the window by its title, answers it, and takes the reply with Ui.answer.
 * After each test, open windows are closed and the server is stopped.
 */
package cft.isd.sksj.xml.signature;

import static cft.isd.sksj.host.Host.result;
import static cft.isd.sksj.host.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.host.Host;
import cft.isd.sksj.host.TestCa;
import cft.isd.ui.view.impl.swing.Ui;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.filemanager.FileManagerServer;

/**
 * XML signatures, the signature queue, templates and attachments through the program's requests,
 * with a key of the test CA in a file store of the SUN provider (a GOST card key for the standard
 * format) and the file-manager stand-in as TRNMOD.
 */
public class XmlSignatureJobsTest {

    /**
     * 17 is the text the confirm and signatures dialogs are expected to show for this document.
     */
    private static final String PAYMENT = "<payment document_type=\"d\"><sum>17</sum></payment>";
    /**
     * The tests turn "seen" into "seem" to tamper with a signed note.
     */
    private static final String NOTE = "<note document_type=\"a\"><text>seen</text></note>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A dialog left open holds the host: the test fails instead of waiting for ever. */
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    /**
     * This folder is new for each test and is the one KEY_STORE points at.
     */
    private File keys;
    private X509Certificate cert;
    private FileManagerServer server;
    /**
     * The client uploads files to the server and replaces them there with recover.
     */
    private final FileManagerClient client = new FileManagerClient();

    @Before
    public void start() throws Exception {
        // The error is reset first, so calls below don't start with an error left by an earlier
        // test.
        Host.call("resetError");
        assertEquals("{}", Host.call("clean"));
        assertEquals("{}", Host.call("setLanguage", "en"));
        keys = tmp.newFolder("keys");
        // The trailing "/" makes the configured value end with a separator.
        SKSJ_CONFIG.KEY_STORE.set(keys.getPath() + "/");
        cert = pfx(true);
        // setProvider answers with a boolean result, not {}.
        assertEquals(bool(true), Host.call("setProvider", 11));
        // Port 0 is passed; getUrl gives the address the host must use.
        server = new FileManagerServer(0);
        assertEquals("{}", Host.call("setTRNMOD", server.getUrl()));
        assertEquals("{}", Host.call("setHashAlgorithm", ""));
        // The standard format is off here; tests that need it set 1 themselves.
        assertEquals("{}", Host.call("setStandardXMLDSig", 0));
        assertEquals("{}", Host.call("disableAttachInfoStrongMode", false));
        // Any queue and URI list left by earlier tests on the shared host are emptied.
        assertEquals("{}", Host.call("clearSignatureQuery"));
        assertEquals("{}", Host.call("removeURI"));
    }

    @After
    public void stop() throws Exception {
        // Dialogs a failed test left open are closed here, so they don't hold the host.
        Ui.closeAll();
        server.close();
    }

    /**
     * The key store prv_key.pfx (password "secret") with a new key and its certificate.
     */
    private X509Certificate pfx(boolean byTestCa) throws Exception {
        // Each call overwrites the same file, so a later pfx(false) replaces the store that start
        // wrote.
        return TestCa.pfx(new File(keys, "prv_key.pfx"), "secret", "CN=Ivan Petrov", byTestCa);
    }

    private static String bool(boolean value) {
        // For example, bool(true) is {"result":{"type":"boolean","value":true}}.
        return result("boolean", value);
    }

    /**
     * Sends a request that loads the key from its file store: the password is typed on the
     * virtual keyboard.
     */
    private static Future<String> withKey(Callable<String> request) throws Exception {
        // The request runs on another thread while this one types the password into the keyboard
        // window.
        Future<String> reply = Ui.open(request);
        Window w = Ui.keyboard("Security component", "secret");
        // This waits until the keyboard window is gone, so the caller's next window lookup can't
        // find it.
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
        // The signers table is the one whose first row names Ivan Petrov, the CN that pfx and the
        // card test use.
        JTable table = Ui.find(w, JTable.class, t -> t.getRowCount() > 0 && "Ivan Petrov".equals(t.getValueAt(0, 0))).get(0);
        assertEquals(signers, table.getRowCount());
        // Only the first signer's status column is checked.
        assertEquals("Valid", table.getValueAt(0, 2));
        if (attachment != null) {
            // The attachments table is the one whose first row names the attachment.
            assertEquals(1, Ui.find(w, JTable.class, t -> t.getRowCount() > 0 && attachment.equals(t.getValueAt(0, 0))).size());
        }
        Ui.press(w, "OK");
        // The reply is only read after OK closes the dialog.
        return Ui.answer(reply);
    }

    private static String verify(String signed, int signers) throws Exception {
        return verify(signed, false, signers, null, null);
    }

    private static String sha1(byte[] data) throws Exception {
        // This gives the "SHA-1=" plus Base64 digest form used by checkXsl and in a stylesheet
        // href's query.
        return "SHA-1=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void documentIsSignedWithTheLoadedKeyAndVerified() throws Exception {
        // With sha256 set, the DigestMethod checked below names the sha256 URI.
        assertEquals("{}", Host.call("setHashAlgorithm", "sha256"));
        Future<String> reply = withKey(() -> Host.call("createSignature", PAYMENT));
        confirm("17", "Sign");
        String signed = value(Ui.answer(reply));
        // The signature must carry the signer's certificate in the Base64 form TestCa.b64 gives.
        assertTrue(signed, signed.contains("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>")
                && signed.contains(TestCa.b64(cert)));
        // With showDocument true, the signatures dialog must show the document's 17.
        assertEquals(bool(true), verify(signed, true, 1, "17", null));
        // Changing the sum from 17 to 71 must make verification answer false.
        assertEquals(bool(false), verify(signed.replace("<sum>17</sum>", "<sum>71</sum>"), 1));

        // a second signature over the signed document; a cancelled confirm signs nothing
        reply = Ui.open(() -> Host.call("createSignature", signed));
        confirm("17", "Sign");
        assertEquals(bool(true), verify(value(Ui.answer(reply)), 2));
        reply = Ui.open(() -> Host.call("createSignature", PAYMENT));
        confirm("17", "Cancel");
        assertEquals("{\"code\":1000,\"text\":\"Operation cancelled by user\"}", Ui.answer(reply));

        // the standard format signs with the same key; under a root that holds the document type
        // in place of stan, the document goes to the standard verifier, which checks the
        // signature value too
        assertEquals("{}", Host.call("setStandardXMLDSig", 1));
        reply = Ui.open(() -> Host.call("createSignature", PAYMENT));
        confirm("17", "Sign");
        String standard = value(Ui.answer(reply));
        assertEquals(bool(true), verify(standard, 1));
        // The stan attribute is replaced by the document type of PAYMENT.
        String typed = standard.replaceFirst(" stan=\"[^\"]*\"", " document_type=\"d\"");
        assertEquals(bool(true), verify(typed, 1));
        // The first four Base64 characters of the signature value become AAAA.
        assertEquals(bool(false), verify(typed.replaceFirst("<SignatureValue>\\s*[A-Za-z0-9+/]{4}", "<SignatureValue>AAAA"), 1));
    }

    @Test
    public void certificateOutsideTheTrustedChainSignsNothing() throws Exception {
        // The self-signed store overwrites the CA-issued one that start wrote.
        pfx(false);
        Future<String> reply = withKey(() -> Host.call("createSignature", NOTE));
        assertTrue(Ui.answer(reply).startsWith("{\"code\":1020,\"text\":\"Certificate chain is not valid"));
    }

    /**
     * The standard format with a GOST key of a new smart card (its PIN and PUK set when the key is
     * made), signing an attachment too.
     */
    @Test
    public void standardXmlDsigFormatWithACardKey() throws Exception {
        assertEquals("{}", Host.call("destroy"));
        // The host is torn down and started again before it switches to provider 8.
        assertEquals("{}", Host.call("init"));
        assertEquals(bool(true), Host.call("setProvider", 8));
        Future<String> reply = Ui.open(() -> Host.call("genRequestCert", 3, "CN=Ivan Petrov", ""));
        Ui.enter("Set the PIN code", "1234", "1234");
        Ui.enter("Set the PUK code", "1234", "1234");
        // The PEM request from the card goes to the test CA, and putCert then stores the issued
        // certificate.
        X509Certificate issued = TestCa.issue(TestCa.request(value(Ui.answer(reply))));
        assertEquals(bool(true), Host.call("putCert", 1, TestCa.b64(issued)));

        // post returns the URI on the file manager under which the file was stored.
        String uri = client.post(file("data.bin", "binary data"), server.getUrl(), "data.bin");
        assertEquals(bool(true), Host.call("addURI", uri));
        assertEquals("{}", Host.call("setStandardXMLDSig", 1));
        assertEquals(result("int", 1), Host.call("getStandardXMLDSig"));
        reply = Ui.open(() -> Host.call("createSignatureEx", "sign_single", NOTE, 0));
        // The card key needs no password here: only the Sign button of the security dialog is
        // pressed.
        Ui.press(Ui.window("Security component"), "Sign");
        String signed = value(Ui.answer(reply));
        // The signed document must carry the metaData element and the attachment's URI.
        assertTrue(signed, signed.contains("Id=\"metaData\"") && signed.contains("URI=\"" + uri + "\""));
        assertEquals(bool(true), verify(signed, false, 1, null, "data.bin"));
        assertEquals(bool(false), verify(signed.replace("<text>seen</text>", "<text>seem</text>"), 1));
        // under a root that holds the document type, the standard verifier reads the attachment
        // from the file manager alone
        String typed = signed.replaceFirst(" stan=\"[^\"]*\"", " document_type=\"a\"");
        assertEquals(bool(true), verify(typed, 1));
        FileManagerServer other = new FileManagerServer(0);
        assertEquals("{}", Host.call("setTRNMOD", other.getUrl()));
        // With the other file manager as TRNMOD, the attachment can't be read, and verification
        // fails with code 1030.
        assertTrue(Host.call("verifySignature", typed, false).startsWith("{\"code\":1030,"));
        other.close();

        // setStandardXMLDSig accepts 7, but signing then fails.
        assertEquals("{}", Host.call("setStandardXMLDSig", 7));
        assertEquals("{\"code\":1010,\"text\":\"Signature error\"}", Host.call("createSignature", NOTE));
    }

    @Test
    public void queueIsSignedTogether() throws Exception {
        File doc = file("note.xml", "<note document_type=\"a\"><text>from the file manager</text></note>");
        String docUri = client.post(doc, server.getUrl(), "note.xml");
        String dataUri = client.post(file("data.bin", "binary data"), server.getUrl(), "data.bin");
        assertEquals("{}", Host.call("createSignatureEx", "ADD_TO_QUERY", PAYMENT, 0));
        // The file length is cast to int so it goes out with type int.
        assertEquals("{}", Host.call("addURIToSignatureQuery", docUri, (int) doc.length()));
        assertEquals("{}", Host.call("addToSignatureQueryWithURI", NOTE, dataUri));
        Future<String> reply = withKey(() -> Host.call("signQuery"));
        // One confirm dialog is answered for the whole queue; it shows the first document's 17.
        confirm("17", "Sign");
        String list = Ui.answer(reply);
        assertTrue(list, list.startsWith("{\"result\":{\"type\":\"signedDataList\",\"numOfErrors\":0,"));
        // The lazy group ends at the first quote not preceded by a backslash, so escaped quotes
        // inside a signed document stay in it.
        Matcher signed = Pattern.compile("\"signedData\":\"(.*?[^\\\\])\"").matcher(list);
        // Tokens are expected in queue order: the payment, the document from the file manager, and
        // the note carrying the data URI.
        for (String shown : new String[]{"17", "from the file manager", dataUri}) {
            assertTrue(list, signed.find());
            String s = Host.unescape(signed.group(1));
            assertTrue(s, s.contains(shown));
            assertEquals(bool(true), verify(s, 1));
        }
        assertEquals("{}", Host.call("createSignatureEx", "ADD_TO_QUERY", NOTE, 0));
        assertEquals("{}", Host.call("clearSignatureQuery"));
        // After clearSignatureQuery, signQuery returns an empty list with no errors.
        assertEquals("{\"result\":{\"type\":\"signedDataList\",\"numOfErrors\":0,\"signedDataTokens\":[]}}", Host.call("signQuery"));
    }

    @Test
    public void queueIsSignedOneByOne() throws Exception {
        String docUri = client.post(file("note.xml", NOTE), server.getUrl(), "note.xml");
        assertEquals("{}", Host.call("addToSignatureQuery", PAYMENT));
        // The option names are accepted in lower case as well as upper case.
        assertEquals("{}", Host.call("createSignatureEx", "add_uri", docUri, 0));
        Future<String> reply = withKey(() -> Host.call("createSignatureEx", "SIGN_QUERY_START", "", 0));
        confirm("17", "Sign");
        // SIGN_QUERY_START answers true once the queue is confirmed.
        assertEquals(bool(true), Ui.answer(reply));
        String token = "{\"result\":{\"type\":\"signedDataToken\",\"error\":0,\"displayable\":";
        // Position 1 is the document added by URI; its token is not displayable.
        String second = Host.call("signQueryByOne", 1);
        assertTrue(second, second.startsWith(token + "false,") && second.contains("<text>seen</text>"));
        String first = Host.call("createSignatureEx", "SIGN_QUERY_BY_1", "", 0);
        // This token is the payment's, marked displayable.
        assertTrue(first, first.startsWith(token + "true,") && first.contains("<sum>17</sum>"));
        assertEquals("{}", Host.call("createSignatureEx", "SIGN_QUERY_STOP", "", 0));
        // After the stop, no document remains at position 0.
        assertEquals("{\"code\":1009,\"text\":\"Illegal argument: No document at position [0]\"}", Host.call("signQueryByOne", 0));
        // startSignQuery with an empty queue fails with code 1024.
        assertEquals("{\"code\":1024,\"text\":\"No document\"}", Host.call("startSignQuery"));
        assertEquals("{}", Host.call("stopSignQuery"));
        assertEquals("{}", Host.call("createSignatureEx", "add_to_query_with_uri", NOTE, docUri));
        assertEquals("{}", Host.call("createSignatureEx", "clear_query", "", 0));
        // The int form of clear_query emptied the queue, so SIGN_QUERY returns an empty list.
        assertEquals("{\"result\":{\"type\":\"signedDataList\",\"numOfErrors\":0,\"signedDataTokens\":[]}}",
                Host.call("createSignatureEx", "SIGN_QUERY", "", 0));
        // SIGN_ALL is not an option createSignatureEx knows.
        assertEquals("{\"code\":1010,\"text\":\"Incorrect option: SIGN_ALL\"}", Host.call("createSignatureEx", "SIGN_ALL", "", 0));
    }

    /**
     * Templates come signed, as the attachment of an .xmls document: stored by storeXsl, or
     * downloaded beside a remote template that a document names.
     */
    @Test
    public void templatesAreStoredCheckedAndShown() throws Exception {
        // System.nanoTime makes each run use new template names.
        String[] names = {"sum" + System.nanoTime() + ".xsl", "remote" + System.nanoTime() + ".xsl"};
        byte[] xsl = ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
                + "<html><body>Sum due: <xsl:value-of select=\"//sum\"/></body></html></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8);
        String[] xmls = new String[2];
        assertEquals("{}", Host.call("disableAttachInfoStrongMode", true));
        for (int i = 0; i < 2; i++) {
            File template = file(names[i], new String(xsl, StandardCharsets.UTF_8));
            // The template goes on the URI list both as a local path and as its upload, so the
            // signature below carries it as an attachment.
            assertEquals(bool(true), Host.call("addLocalAndRemoteURI", template.getPath(), client.post(template, server.getUrl(), names[i])));
            Callable<String> sign = () -> Host.call("createSignature", "<template document_type=\"a\"/>");
            // Only the first signing loads the key through the keyboard; the second uses the key
            // already loaded.
            xmls[i] = value(Ui.answer(i == 0 ? withKey(sign) : Ui.open(sign)));
        }
        for (String name : names) {
            // Neither template is known before storeXsl.
            assertEquals(bool(false), Host.call("checkXsl", name, sha1(xsl)));
        }
        assertEquals("{}", Host.call("storeXsl", xmls[0], names[0]));
        // a signed document without a template stores nothing
        assertEquals("{}", Host.call("storeXsl", value(Host.call("createSignature", "<template document_type=\"a\"/>")), "none.xsl"));
        // checkXsl compares the given digest with the stored template's, so a wrong digest answers
        // false.
        assertEquals(bool(true), Host.call("checkXsl", names[0], sha1(xsl)));
        assertEquals(bool(false), Host.call("checkXsl", names[0], sha1(new byte[1])));
        // The second .xmls is put on the server under the remote template's name with .xmls in
        // place of .xsl.
        client.recover(file("remote.xmls", xmls[1]), server.getUrl(), server.getUrl() + "/" + names[1].replace(".xsl", ".xmls"));

        // The three hrefs are the bare name, the name under templates\ and the remote URL; in each
        // case the dialog must render the template's text.
        for (String href : new String[]{names[0], "templates\\" + names[0], server.getUrl() + "/" + names[1]}) {
            Future<String> reply = Ui.open(() -> Host.call("createSignature",
                    "<?xml-stylesheet type=\"text/xsl\" href=\"" + href + "?" + sha1(xsl) + "\"?>" + PAYMENT));
            confirm("Sum due: 17", "Cancel");
            // Each reply is read only to end the cancelled request; its value is not checked.
            Ui.answer(reply);
        }
        // Showing the remote template stored it, so its digest now checks.
        assertEquals(bool(true), Host.call("checkXsl", names[1], sha1(xsl)));
    }

    @Test
    public void attachmentsAreUploadedSignedAndVerified() throws Exception {
        // getTRNMOD answers with the URL start set.
        assertEquals(result("string", server.getUrl()), Host.call("getTRNMOD"));
        File contract = file("contract.txt", "contract text");
        Future<String> reply = Ui.open(() -> Host.call("addFile"));
        Ui.choose("Choose a file", "Open", contract);
        assertEquals(bool(true), Ui.answer(reply));
        assertEquals(result("int", 1), Host.call("getURIListSize"));
        // Right after addFile, the list holds the chosen local path.
        assertEquals(result("string", contract.getPath()), Host.call("getURIElement", 0));

        reply = withKey(() -> Host.call("createSignature", NOTE));
        Ui.press(Ui.window("Security component"), "Sign");
        String signed = value(Ui.answer(reply));
        // Signing empties the URI list.
        assertEquals(result("int", 0), Host.call("getURIListSize"));
        assertEquals(bool(true), verify(signed, false, 1, null, "contract.txt"));
        // The attachment was uploaded, and the signature names its http URI.
        Matcher uri = Pattern.compile("URI=\"(http[^\"]+)\"").matcher(signed);
        assertTrue(signed, uri.find());

        assertEquals(bool(true), Host.call("addURI", uri.group(1)));
        assertEquals(result("string", uri.group(1)), Host.call("getURIElement", 0));
        assertEquals("{}", Host.call("removeURI"));
        assertEquals(result("int", 0), Host.call("getURIListSize"));

        // the file changed on the file manager
        client.recover(file("changed.txt", "changed text"), server.getUrl(), uri.group(1));
        assertEquals(bool(false), verify(signed, 1));

        // with another file manager, the file isn't fetched from the server the document names: the
        // verifier asks for the local copy
        FileManagerServer other = new FileManagerServer(0);
        assertEquals("{}", Host.call("setTRNMOD", other.getUrl()));
        Future<String> elsewhere = Ui.open(() -> Host.call("verifySignature", signed, false));
        Ui.choose("Choose a file", "Open", contract);
        Ui.press(Ui.window("Signatures of the document"), "OK");
        assertEquals(bool(true), Ui.answer(elsewhere));
        // The first server is restored as TRNMOD before the other one is closed.
        assertEquals("{}", Host.call("setTRNMOD", server.getUrl()));
        other.close();

        // a file the file manager doesn't have: the verifier asks for the local copy
        String none = server.getUrl() + "/none?localURI=contract.txt";
        assertEquals(bool(true), Host.call("addLocalAndRemoteURI", contract.getPath(), none));
        assertEquals(result("string", none), Host.call("getURIElement", 0));
        // The strong mode is disabled before signing with a URI the file manager lacks.
        assertEquals("{}", Host.call("disableAttachInfoStrongMode", true));
        String unsent = value(Host.call("createSignature", NOTE));
        Future<String> verified = Ui.open(() -> Host.call("verifySignature", unsent, false));
        Ui.choose("Choose a file", "Open", contract);
        Ui.press(Ui.window("Signatures of the document"), "OK");
        assertEquals(bool(true), Ui.answer(verified));
    }
}
