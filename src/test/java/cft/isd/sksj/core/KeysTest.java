/*
 * Tests provider choice, file key stores, certificate requests and CMS through Host.call. start
 * restarts the program before each test, cleans it and sets English. It also points the key store
 * setting at a new temporary folder, given with a trailing slash, as getKeyDir later reports it.
 * TestCa makes key files and parses and issues requests, while dialogs are answered through Ui as
 * the request waits in a Future.
 */
package cft.isd.sksj.core;

import static cft.isd.sksj.host.Host.result;
import static cft.isd.sksj.host.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.host.Host;
import cft.isd.sksj.host.TestCa;
import cft.isd.ui.view.impl.swing.Ui;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Providers, keys, certificates, certificate requests and CMS through the program's requests.
 * Each test starts the SKS layer anew, as the program starts, with its own key folder.
 */
public class KeysTest {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * The reply of a request that succeeded with a boolean true.
     */
    private static final String TRUE = "{\"result\":{\"type\":\"boolean\",\"value\":true}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File keys;

    /** The program ends and starts again (a fresh card), and forgets keys and passwords. */
    @Before
    public void start() throws Exception {
        Host.call("resetError");
        assertEquals("{}", Host.call("destroy"));
        assertEquals("{}", Host.call("init"));
        assertEquals("{}", Host.call("clean"));
        assertEquals("{}", Host.call("setLanguage", "en"));
        keys = tmp.newFolder("keys");
        SKSJ_CONFIG.KEY_STORE.set(keys.getPath() + "/");
    }

    /** The request of a reply, checked as signed by its own key. */
    private static PKCS10CertificationRequest request(String reply) throws Exception {
        // value extracts the PEM text. Its first and last lines must be the request frame, and its
        // signature must verify with the request's own public key through Bouncy Castle.
        String pem = value(reply);
        String[] lines = pem.trim().split("\n");
        assertEquals("-----BEGIN NEW CERTIFICATE REQUEST-----", lines[0]);
        assertEquals("-----END NEW CERTIFICATE REQUEST-----", lines[lines.length - 1]);
        PKCS10CertificationRequest req = TestCa.request(pem);
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo())));
        return req;
    }

    /** A .pfx with a new key and its certificate of the test CA. */
    private static X509Certificate pfx(File file, String password) throws Exception {
        // Every test key file carries the subject CN=Ivan Petrov,O=Test.
        return TestCa.pfx(file, password, "CN=Ivan Petrov,O=Test", true);
    }

    private static String alert(Window w) {
        // The alert is the first label whose text starts with "<html><b>". substring(9) drops
        // exactly those nine characters, so "<html><b>Wrong password" gives "Wrong password".
        return Ui.find(w, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<html><b>")).get(0).getText().substring(9);
    }

    @Test
    public void providersAreListedChosenAndCleaned() throws Exception {
        // Index i of the provider list holds id ids[i], so 0 sits at index 0 and 11 at index 3.
        // Attribute 0 is the id and attribute 1 the info text.
        String[] ids = {"0", "2", "8", "11"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(result("string", ids[i]), Host.call("getProviderAttr", i, 0));
            String info = Host.call("getProviderAttr", i, 1);
            assertEquals(TRUE, Host.call("setProvider", Integer.parseInt(ids[i])));
            assertEquals(result("string", ids[i]), Host.call("getCurrentProviderAttr", 0));
            assertEquals(info, Host.call("getCurrentProviderAttr", 1));
        }
        assertEquals("{}", Host.call("clean"));
        // Provider 11, the last one chosen, stays current after clean.
        assertEquals(result("string", "11"), Host.call("getCurrentProviderAttr", 0));
        // beyond the list, unknown, and known but not installed
        assertTrue(Host.call("getProviderAttr", 4, 0).startsWith("{\"code\":1007,"));
        assertTrue(Host.call("getProviderAttr", 0, 2).startsWith("{\"code\":1007,"));
        assertEquals("{\"code\":1011,\"text\":\"Incorrect provider id: 12\"}", Host.call("setProvider", 12));
        assertEquals("{\"code\":1012,\"text\":\"Unsupported provider id: 4\"}", Host.call("setProvider", 4));
        assertEquals(result("string", "11"), Host.call("getCurrentProviderAttr", 0));
    }

    @Test
    public void keyAndCertificateFromAFileStore() throws Exception {
        // The key file must be named prv_key.pfx in the key folder for provider 11 to find it.
        X509Certificate cert = pfx(new File(keys, "prv_key.pfx"), "secret");
        assertEquals(TRUE, Host.call("setProvider", 11));
        Future<String> r = Ui.open(() -> Host.call("importKey", 1));
        Ui.keyboard("Security component", "secret");
        assertEquals(TRUE, Ui.answer(r));
        assertEquals(result("string", TestCa.b64(cert)), Host.call("getCert", 1));
        String info = Host.call("getCertInfo", TestCa.b64(cert));
        // The subject DN comes back in reverse order, with O=Test first.
        assertTrue(info, info.startsWith("{\"result\":{\"type\":\"certInfo\",") && info.contains("\"subjectDN\":\"O=Test, CN=Ivan Petrov\"")
                && info.contains("\"issuerDN\":\"CN=SKS Test CA, O=Security tests, C=RU\""));
        assertEquals(TRUE, Host.call("exportCert"));
        // exportCert writes the Base64 text of the certificate to sign.cer in the key folder.
        assertEquals(TestCa.b64(cert), new String(Files.readAllBytes(new File(keys, "sign.cer").toPath())));
        assertEquals("{}", Host.call("clean"));
        // clean forgets the imported certificate, so getCert gives code 1017.
        assertEquals("{\"code\":1017,\"text\":\"No certificate\"}", Host.call("getCert", 1));
    }

    @Test
    public void wrongPasswordIsAskedAgainWithTheError() throws Exception {
        // The same flow runs for the file providers 11 and 2, each after clean.
        for (int id : new int[]{11, 2}) {
            assertEquals("{}", Host.call("clean"));
            X509Certificate cert = pfx(new File(keys, "prv_key.pfx"), "secret");
            assertEquals(TRUE, Host.call("setProvider", id));
            Future<String> r = Ui.open(() -> Host.call("importKey", 1));
            Window first = Ui.keyboard("Security component", "wrong");
            // After half a second the call must still be waiting; if it has already ended, its
            // reply becomes the assertion message.
            Thread.sleep(500);
            assertTrue(r.isDone() ? Ui.answer(r) : "", !r.isDone());
            Window again = Ui.keyboard("Security component", "secret");
            // The retry comes in a new window that carries the error text, not in the first window
            // again.
            assertTrue(first != again);
            assertEquals("Wrong password. Enter it again.", alert(again));
            assertEquals(TRUE, Ui.answer(r));
            assertEquals(result("string", TestCa.b64(cert)), Host.call("getCert", 1));
        }
    }

    @Test
    public void missingKeyFileIsAskedForUntilCancelled() throws Exception {
        assertEquals(TRUE, Host.call("setProvider", 11));
        Future<String> r = Ui.open(() -> Host.call("importKey", 1));
        // No key file exists in the folder, so the password fails and the dialog comes back with
        // the error.
        Ui.keyboard("Security component", "secret");
        Thread.sleep(500);
        Window again = Ui.window("Security component");
        assertEquals("The key can't be recovered with this password. Enter it again.", alert(again));
        // Closing the window, rather than pressing a button, cancels the import with code 1000.
        SwingUtilities.invokeLater(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
        assertEquals("{\"code\":1000,\"text\":\"Operation cancelled by user\"}", Ui.answer(r));
    }

    @Test
    public void keyFolders() throws Exception {
        assertEquals(result("string", keys.getPath() + "/"), Host.call("getKeyDir"));
        File other = tmp.newFolder("other");
        Future<String> r = Ui.open(() -> Host.call("changeKeyDir"));
        Ui.choose("Choose a folder", "Choose", other);
        assertEquals("{}", Ui.answer(r));
        assertEquals(result("string", other.getPath() + "/"), Host.call("getKeyDir"));
        // checkKeyDir is false for the empty folder and true once prv_key.pfx is in it.
        assertEquals(result("boolean", false), Host.call("checkKeyDir"));
        pfx(new File(other, "prv_key.pfx"), "secret");
        assertEquals(TRUE, Host.call("checkKeyDir"));

        File external = tmp.newFolder("external");
        r = Ui.open(() -> Host.call("changeExternalKeyDir"));
        Ui.choose("Choose a folder", "Choose", external);
        assertEquals("{}", Ui.answer(r));
        // The external key folder is chosen and reported apart from the key folder.
        assertEquals(result("string", external.getPath() + "/"), Host.call("getExternalKeyDir"));
    }

    @Test
    public void certificateRequestsForFileStores() throws Exception {
        // The requests made here are not paired; pairedRequestAndACertificateOfAnotherKey sets the
        // other value.
        assertEquals("{}", Host.call("markCertRequestAsPaired", false));
        for (int id : new int[]{11, 2}) {
            assertEquals("{}", Host.call("clean"));
            assertEquals(TRUE, Host.call("setProvider", id));
            Future<String> r = Ui.open(() -> Host.call("genRequestCert", 3, "CN=Ivan Petrov,O=Test", "1.3.6.1.5.5.7.3.2"));
            // The password is typed twice, as value and repetition, and the importKey call below
            // then succeeds without a dialog.
            Ui.keyboard("Security component", "secret", "secret");
            X509Certificate cert = TestCa.issue(request(Ui.answer(r)));
            assertEquals(TRUE, Host.call("putCert", 1, TestCa.b64(cert)));
            assertEquals(TRUE, Host.call("importKey", 1));
            assertEquals(result("string", TestCa.b64(cert)), Host.call("getCert", 1));

            // the new key goes to newkey.pfx, with the same password, and its certificate beside it
            X509Certificate renewed = TestCa.issue(request(Host.call("genReRegisterRequestCert", 3, "1.3.6.1.5.5.7.3.4")));
            // Renewal keeps the subject, and the message names the provider that failed.
            assertEquals("provider " + id, cert.getSubjectX500Principal(), renewed.getSubjectX500Principal());
            assertEquals(TRUE, Host.call("putReRegisteredCert", 1, TestCa.b64(renewed)));
            // newkey.pfx is opened with the same password through Bouncy Castle's PKCS12 store,
            // and its first alias must hold the renewed certificate.
            KeyStore ks = KeyStore.getInstance("PKCS12", BC);
            try (InputStream in = new FileInputStream(new File(keys, "newkey.pfx"))) {
                ks.load(in, "secret".toCharArray());
            }
            assertEquals(renewed, ks.getCertificate(ks.aliases().nextElement()));
        }
    }

    @Test
    public void pairedRequestAndACertificateOfAnotherKey() throws Exception {
        assertEquals(TRUE, Host.call("setProvider", 2));
        assertEquals("{}", Host.call("markCertRequestAsPaired", true));
        Future<String> r = Ui.open(() -> Host.call("genRequestCert", 3, "CN=Ivan Petrov,O=Test", "1.3.6.1.5.5.7.3.2"));
        Ui.keyboard("Security component", "secret", "secret");
        PKCS10CertificationRequest req = request(Ui.answer(r));
        // The key usage asked for is read from the request's extension-request attribute and must
        // hold exactly these four bits.
        Extensions ext = Extensions.getInstance(req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment),
                KeyUsage.fromExtensions(ext));
        String other = TestCa.b64(pfx(tmp.newFile(), "other"));
        // A certificate of another key is refused with code 1016.
        assertTrue(Host.call("putCert", 1, other).startsWith("{\"code\":1016,\"text\":\"Key does not exist: "));
    }

    @Test
    public void cmsWithACardKey() throws Exception {
        // With the current provider 11, as the error reports, no CMS is made: a GOST provider is
        // required, code 1010.
        assertEquals("{\"code\":1010,\"text\":\"Incorrect option: GOST crypto provider required, found 11\"}", Host.call("createCMS", 1, "payment 17"));
        assertEquals(TRUE, Host.call("setProvider", 8));
        Future<String> r = Ui.open(() -> Host.call("genRequestCert", 3, "CN=Ivan Petrov,O=Test", ""));
        // On a new card the first request sets the PIN and the PUK, both 1234 here.
        Ui.enter("Set the PIN code", "1234", "1234");
        Ui.enter("Set the PUK code", "1234", "1234");
        X509Certificate cert = TestCa.issue(request(Ui.answer(r)));
        assertEquals(TRUE, Host.call("putCert", 1, TestCa.b64(cert)));
        // createCMS returns the signed data as Base64. The signer must verify with the issued
        // certificate, and the signed content must be the text given.
        String cms = value(Host.call("createCMS", 1, "payment 17"));
        CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(cms));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
        assertEquals("payment 17", new String((byte[]) signed.getSignedContent().getContent()));
    }
}
