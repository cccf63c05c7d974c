/*
 * Drives the Swing dialogs end to end: each test starts a blocking dialog call on a pool thread
 * with Ui.open, waits for its window by title with Ui.window, then fills or presses it through Ui
 * helpers that post mouse events to the event thread, and finally reads the call's reply with
 * Ui.answer, which waits at most 20 seconds. Titles and labels are matched as English text, so
 * each test first sets the host language to en. Windows a failed test leaves open are disposed
 * afterwards so their blocked calls return. Ui.window rethrows the failure of the last opened job
 * once it ends, so a call that fails before showing its dialog stops the wait early.
 */
package cft.isd.ui.view.impl.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cft.isd.security.sks.utils.callbacks.GenKeySkippedCallback;
import cft.isd.security.sks.utils.callbacks.MessageUIYNCallback;
import cft.isd.security.sks.utils.callbacks.PinCodeCallback;
import cft.isd.sksj.host.Host;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.DocumentInfo;

import dalrenex.SKSCallbackHandler;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.concurrent.Future;

import javax.security.auth.callback.Callback;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each dialog job opened from the path the program takes to it (a request to the host, the SksjView
 * facade, the SKS callback handler) and answered by pressing the dialog's buttons.
 */
public class DialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void english() throws Exception {
        // The host replies with an empty JSON object on success; every title and button label the
        // tests look for depends on this language.
        assertEquals("{}", Host.call("setLanguage", "en"));
    }

    @After
    public void closeLeftDialogs() throws Exception {
        // Disposing the windows ends the calls still blocked on the pool threads; without this a
        // failed test would leave them hanging.
        Ui.closeAll();
    }

    /**
     * A message box asked for by the browser; the reply carries the button pressed.
     */
    private static String messageBox(int uType, String button) throws Exception {
        // Runs on a pool thread because the call does not return until a button is pressed; the
        // uType decides which buttons the box shows.
        Future<String> r = Ui.open(() -> Host.call("showMessageBox", "Insert the card", "Card", uType));
        Ui.press(Ui.window("Card"), button);
        // The reply is JSON whose int value tells which button was pressed, e.g. 1 after OK and 2
        // after Cancel, as the assertions below expect.
        return Ui.answer(r);
    }

    @Test
    public void messageBoxButtonSetsAndLanguageSwitch() throws Exception {
        assertEquals("{\"result\":{\"type\":\"int\",\"value\":1}}", messageBox(0x40, "OK"));
        assertEquals("{\"result\":{\"type\":\"int\",\"value\":2}}", messageBox(0x21, "Cancel"));
        assertEquals("{\"result\":{\"type\":\"int\",\"value\":4}}", messageBox(0x35, "Retry"));
        // In Russian the Cancel button is labelled "Отмена" and still yields 2. Switching back to
        // en must restore the English labels, which the last box checks.
        assertEquals("{}", Host.call("setLanguage", "ru"));
        assertEquals("{\"result\":{\"type\":\"int\",\"value\":2}}", messageBox(0x35, "Отмена"));
        assertEquals("{}", Host.call("setLanguage", "en"));
        assertEquals("{\"result\":{\"type\":\"int\",\"value\":2}}", messageBox(0x35, "Cancel"));
    }

    @Test
    public void fileChooserReturnsTheChosenFile() throws Exception {
        File file = tmp.newFile("doc.txt");
        Future<File> opened = Ui.open(() -> UIManager.getView().showFileChooserDialog("", tmp.getRoot().getPath()));
        // Ui.choose sets the file on the event thread and clicks the chooser's own Open JButton,
        // since the chooser has no footer OptionButton.
        Ui.choose("Choose a file", "Open", file);
        assertEquals(file, Ui.answer(opened));
    }

    @Test
    public void confirmWarningAndWarning() throws Exception {
        // With a custom option list, pressing the option "Sign" makes confirmWarning return true;
        // without options, Cancel returns false.
        Future<Boolean> sign = Ui.open(() -> SksjView.confirmWarning("Sign the file?", new Object[]{"Sign"}));
        Ui.press(Ui.window("Security component"), "Sign");
        assertTrue(Ui.answer(sign));
        Future<Boolean> declined = Ui.open(() -> SksjView.confirmWarning("Use this folder?"));
        Ui.press(Ui.window("Security component"), "Cancel");
        assertFalse(Ui.answer(declined));
        // showWarning returns nothing, so the lambda returns null to make it a Callable, and
        // answer only waits for the dialog to close after OK.
        Future<Void> warned = Ui.open(() -> {
            SksjView.showWarning("The file is saved");
            return null;
        });
        Window w = Ui.window("Security component");
        assertEquals("The file is saved", Ui.text(w));
        Ui.press(w, "OK");
        Ui.answer(warned);
    }

    @Test
    public void confirmWarningOfKeyRegeneration() throws Exception {
        // The container name given here is placed into the question text asserted below.
        GenKeySkippedCallback gks = new GenKeySkippedCallback("card 1", GenKeySkippedCallback.SMART_CARD_CONTAINER);
        Future<Boolean> r = Ui.open(() -> {
            // The handler shows the confirmation itself; pressing Cancel leaves the old key and
            // marks the callback as skipped, so isSkipped is true.
            new SKSCallbackHandler().handle(new Callback[]{gks});
            return gks.isSkipped();
        });
        Window w = Ui.window("Security component");
        assertEquals("The container card 1 already holds a key. Replace it with a new key?", Ui.text(w));
        Ui.press(w, "Cancel");
        assertTrue(Ui.answer(r));
    }

    /**
     * Presses the on-screen enter key, the last key of the bottom row.
     */
    private static void enter(Window w) {
        // The keyboard's keys are the ImagedButtons that are not footer OptionButtons; the one
        // with the largest screen y, then the largest x, is the last key of the bottom row.
        Ui.click(Ui.find(w, ImagedButton.class, b -> !(b instanceof OptionButton)).stream()
                .max(Comparator.comparingInt((ImagedButton b) -> b.getLocationOnScreen().y).thenComparingInt(b -> b.getLocationOnScreen().x))
                .get(), MouseEvent.MOUSE_CLICKED, 1);
    }

    @Test
    public void passwordIsTypedOnTheVirtualKeyboard() throws Exception {
        // The message is shown as a label above the password field, which the assertion counts.
        Future<char[]> r = Ui.open(() -> SksjView.showAcceptPassword("Wrong password. Enter it again."));
        Window w = Ui.window("Security component");
        assertEquals(1, Ui.find(w, JLabel.class, l -> l.getText().contains("Wrong password. Enter it again.")).size());
        // Focus must come first, because the on-screen keys Ui.type clicks write into whichever
        // field holds the focus.
        Ui.focus(Ui.find(w, JPasswordField.class, f -> true).get(0));
        Ui.type(w, "secret");
        enter(w);
        assertArrayEquals("secret".toCharArray(), Ui.answer(r));
    }

    @Test
    public void newPasswordMustBeRepeated() throws Exception {
        // A new password dialog has two fields, the code and its repetition, which must be equal
        // before it returns.
        Future<char[]> r = Ui.open(SksjView::showAcceptInitialPassword);
        Window w = Ui.window("Security component");
        JPasswordField[] fields = Ui.find(w, JPasswordField.class, f -> true).toArray(new JPasswordField[0]);
        assertEquals(2, fields.length);
        Ui.focus(fields[0]);
        Ui.type(w, "abc1");
        Ui.focus(fields[1]);
        Ui.type(w, "abc2");
        enter(w);
        // The mismatch abc1 against abc2 opens an Error box over the still-open password dialog,
        // which keeps its window for the retry.
        Window error = Ui.window("Error");
        assertEquals("The new code and its repetition do not match", Ui.text(error));
        Ui.press(error, "OK");
        // Ui.press posts the click with invokeLater, so this pause lets the Error box close and
        // focus return before the field is retyped.
        Thread.sleep(300);
        // Clears the repetition so that it holds only the retyped abc1, matching the first field.
        fields[1].setText("");
        Ui.focus(fields[1]);
        Ui.type(w, "abc1");
        enter(w);
        assertArrayEquals("abc1".toCharArray(), Ui.answer(r));
    }

    @Test
    public void cardPinIsAccepted() throws Exception {
        // An ACCEPT callback asks only for the current PIN; Ui.enter sets the field text directly
        // and presses Confirm.
        PinCodeCallback pc = new PinCodeCallback("Sign the payment", PinCodeCallback.ACCEPT, 3, PinCodeCallback.PIN_CODE, PinCodeCallback.UNUSED_CODE);
        Future<Void> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{pc});
            return null;
        });
        Ui.enter("Access to the smart card", "1234");
        Ui.answer(r);
        assertArrayEquals("1234".toCharArray(), pc.getPin());
    }

    @Test
    public void cardPinChangeAsksAgainUntilTheNewCodesMatch() throws Exception {
        // A CHANGE callback shows three fields in this order: current PIN, new PIN and its
        // repetition, as the getPin and getNewPin checks show.
        PinCodeCallback pc = new PinCodeCallback(null, PinCodeCallback.CHANGE, 3, PinCodeCallback.PIN_CODE, PinCodeCallback.PIN_CODE);
        Future<Void> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{pc});
            return null;
        });
        Window w = Ui.window("Change the PIN code");
        JPasswordField[] fields = Ui.find(w, JPasswordField.class, f -> true).toArray(new JPasswordField[0]);
        fields[0].setText("1111");
        fields[1].setText("2222");
        fields[2].setText("3333");
        // The new code 2222 and its repetition 3333 differ, so an Error box opens and the dialog
        // stays open until the repetition is fixed.
        Ui.press(w, "Confirm");
        Window error = Ui.window("Error");
        assertEquals("The new code and its repetition do not match", Ui.text(error));
        Ui.press(error, "OK");
        fields[2].setText("2222");
        Ui.press(w, "Confirm");
        Ui.answer(r);
        assertArrayEquals("1111".toCharArray(), pc.getPin());
        assertArrayEquals("2222".toCharArray(), pc.getNewPin());
    }

    @Test
    public void cancelledCardPinGivesNoPin() throws Exception {
        PinCodeCallback pc = new PinCodeCallback(null, PinCodeCallback.ACCEPT, 3, PinCodeCallback.PIN_CODE, PinCodeCallback.UNUSED_CODE);
        Future<Void> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{pc});
            return null;
        });
        // Cancelling leaves the callback's PIN null.
        Ui.press(Ui.window("Access to the smart card"), "Cancel");
        Ui.answer(r);
        assertNull(pc.getPin());
    }

    @Test
    public void signaturesInfoShowsDocumentAttachmentAndCertificate() throws Exception {
        File attached = tmp.newFile("contract.txt");
        Files.write(attached.toPath(), "terms".getBytes());
        AttachmentToken token = new AttachmentToken();
        token.setLocalFile(attached);
        token.setOriginalName("contract.txt");
        // The document holds one attachment whose local file has the content "terms", so the saved
        // copy can be compared byte for byte.
        DataToken doc = DataToken.create("<order document_type=\"d\">Payment order 17</order>", new AttachmentToken[]{token});
        X509Certificate cert;
        // The certificate comes from a test resource; its name, SKS Test CA, is how the signatures
        // table and the certificate dialog are found below.
        try (InputStream in = getClass().getResourceAsStream("/cft/isd/tools/resources/test-ca.cer")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        Future<Void> r = Ui.open(() -> {
            SksjView.showInfoAboutSignatures(doc, new X509Certificate[]{cert}, true);
            return null;
        });
        Window w = Ui.window("Signatures of the document");
        // The document body is rendered in a JavaFX WebView, so Ui.shows polls the page text on
        // the FX thread until it appears.
        Ui.shows(w, "Payment order 17");

        JTable attachments = Ui.find(w, JTable.class, t -> "contract.txt".equals(t.getValueAt(0, 0))).get(0);
        // Save acts on the selected attachment row, so the row is selected on the event thread
        // before the button is pressed.
        SwingUtilities.invokeAndWait(() -> attachments.setRowSelectionInterval(0, 0));
        Ui.press(w, "Save");
        File copy = new File(tmp.newFolder("saved"), "contract.txt");
        Ui.choose("Save the file", "Save", copy);
        Window saved = Ui.window("Security component");
        // After a successful save the confirmation names the full path of the copy.
        assertEquals("The attached file is saved as " + copy.getPath() + ".", Ui.text(saved));
        Ui.press(saved, "OK");
        assertEquals("terms", new String(Files.readAllBytes(copy.toPath())));
        // the attached file is gone: saving it again fails and says so
        Files.delete(attached.toPath());
        Ui.press(w, "Save");
        Ui.choose("Save the file", "Save", new File(tmp.newFolder("again"), "contract.txt"));
        Window error = Ui.window("Error");
        // The error text must name the missing source file; the text itself is the assertion
        // message if it does not.
        assertTrue(Ui.text(error), Ui.text(error).contains(attached.getPath()));
        Ui.press(error, "OK");

        // The signatures table is found by the CA name in its first cell; its third column reports
        // the signature state.
        JTable signatures = Ui.find(w, JTable.class, t -> "SKS Test CA".equals(t.getValueAt(0, 0))).get(0);
        assertEquals("Valid", signatures.getValueAt(0, 2));
        SwingUtilities.invokeAndWait(() -> signatures.setRowSelectionInterval(0, 0));
        // A double click on the selected signature row opens the certificate dialog.
        Ui.click(signatures, MouseEvent.MOUSE_CLICKED, 2);
        Window certificate = Ui.window("Certificate");
        // The CA name appears in two text areas of the certificate dialog, and exactly one area
        // states that the certificate is valid.
        assertEquals(2, Ui.find(certificate, JTextArea.class, t -> "SKS Test CA".equals(t.getText())).size());
        assertEquals(1, Ui.find(certificate, JTextArea.class, t -> "The certificate is valid.".equals(t.getText())).size());
        Ui.press(certificate, "OK");

        Ui.press(w, "OK");
        Ui.answer(r);
    }

    /**
     * Builds a document with only the given HTML and no attachments, which is enough for the
     * signing dialog.
     */
    private static DocumentInfo document(String html) {
        return new DocumentInfo() {
            public String getTransformedDocument() {
                return html;
            }

            public AttachmentInfo[] getAttachmentInfos() {
                return null;
            }
        };
    }

    @Test
    public void signatureConfirmPagesThroughDocuments() throws Exception {
        DocumentInfo[] docs = {document("<html><body>Order 1</body></html>"), document("<html><body>Order 2</body></html>")};
        Future<Integer> r = Ui.open(() -> UIManager.getView().showSignatureConfirmDialog(docs));
        Window w = Ui.window("Signing the document");
        Ui.shows(w, "Order 1");
        // The pager's numbers are counted from zero, so number 1 is the second document; it reacts
        // to a mouse press rather than a click.
        Ui.click(Ui.find(w, PaginaterNumber.class, n -> n.getNumber() == 1).get(0), MouseEvent.MOUSE_PRESSED, 1);
        Ui.shows(w, "Order 2");
        Ui.press(w, "Sign");
        // Pressing Sign after paging to the second document makes the dialog return 1.
        assertEquals(1, (int) Ui.answer(r));
    }
}
