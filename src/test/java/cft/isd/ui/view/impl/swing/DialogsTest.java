package cft.isd.ui.view.impl.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cft.isd.security.sks.utils.callbacks.GenKeySkippedCallback;
import cft.isd.security.sks.utils.callbacks.MessageUIYNCallback;
import cft.isd.security.sks.utils.callbacks.PinCodeCallback;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.base.EmptyCertInfo;

import dalrenex.SKSCallbackHandler;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.security.auth.callback.Callback;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each dialog job opened from the path the program uses and answered by pressing its buttons.
 */
public class DialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void english() {
        UIManager.setLanguage("en");
    }

    private static <T> T result(Future<T> f) throws Exception {
        return f.get(20, TimeUnit.SECONDS);
    }

    private static int messageBox(int uType, String button) throws Exception {
        MessageUIYNCallback mc = new MessageUIYNCallback("Card", "Insert the card", uType & 0xf, uType & 0xf0);
        Future<Integer> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{mc});
            return mc.getSelection();
        });
        Ui.press(Ui.window("Card"), button);
        return result(r);
    }

    @Test
    public void messageBoxButtonSets() throws Exception {
        assertEquals(1, messageBox(0x30, "OK"));
        assertEquals(4, messageBox(0x35, "Retry"));
        assertEquals(2, messageBox(0x05, "Cancel"));
    }

    @Test
    public void confirmWarningOfKeyRegeneration() throws Exception {
        GenKeySkippedCallback gks = new GenKeySkippedCallback("card 1", 2);
        Future<Boolean> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{gks});
            return gks.isSkipped();
        });
        Window w = Ui.window("Security component");
        assertEquals("The container card 1 already holds a key. Replace it with a new key?",
                Ui.find(w, JTextArea.class, t -> true).get(0).getText());
        Ui.press(w, "Cancel");
        assertTrue(result(r));
    }

    @Test
    public void languageSwitchChangesTexts() throws Exception {
        UIManager.setLanguage("ru");
        assertEquals("ru", UIManager.getLanguage());
        assertEquals(2, messageBox(0x35, "Отмена"));
        UIManager.setLanguage("en");
        assertEquals("en", UIManager.getLanguage());
        assertEquals(2, messageBox(0x35, "Cancel"));
    }

    @Test
    public void cardPinIsAccepted() throws Exception {
        PinCodeCallback pc = new PinCodeCallback("Sign the payment", PinCodeCallback.ACCEPT, 3, PinCodeCallback.PIN_CODE, 0);
        Future<Void> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{pc});
            return null;
        });
        Window w = Ui.window("Access to the smart card");
        Ui.find(w, JPasswordField.class, f -> true).get(0).setText("1234");
        Ui.press(w, "Confirm");
        result(r);
        assertArrayEquals("1234".toCharArray(), pc.getPin());
    }

    @Test
    public void cardPinChangeAsksAgainUntilTheNewCodesMatch() throws Exception {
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
        Ui.press(w, "Confirm");
        Window error = Ui.window("Error");
        assertEquals("The new code and its repetition do not match", Ui.find(error, JTextArea.class, t -> true).get(0).getText());
        Ui.press(error, "OK");
        fields[2].setText("2222");
        Ui.press(w, "Confirm");
        result(r);
        assertArrayEquals("1111".toCharArray(), pc.getPin());
        assertArrayEquals("2222".toCharArray(), pc.getNewPin());
    }

    @Test
    public void cancelledCardPinGivesNoPin() throws Exception {
        PinCodeCallback pc = new PinCodeCallback(null, PinCodeCallback.ACCEPT, 3, PinCodeCallback.PIN_CODE, 0);
        Future<Void> r = Ui.open(() -> {
            new SKSCallbackHandler().handle(new Callback[]{pc});
            return null;
        });
        Ui.press(Ui.window("Access to the smart card"), "Cancel");
        result(r);
        assertNull(pc.getPin());
    }

    private File choose(Future<File> r, String title, String approve, File selected) throws Exception {
        Window w = Ui.window(title);
        JFileChooser fc = Ui.find(w, JFileChooser.class, c -> true).get(0);
        if (selected != null) {
            SwingUtilities.invokeAndWait(() -> fc.setSelectedFile(selected));
        }
        Ui.pressButton(w, approve);
        return result(r);
    }

    @Test
    public void choosersReturnTheChosenPlace() throws Exception {
        File dir = tmp.newFolder("keys");
        File file = tmp.newFile("doc.txt");
        Future<File> folder = Ui.open(() -> UIManager.getView().showDirectoryChooserDialog(tmp.getRoot().getPath()));
        assertEquals(dir, choose(folder, "Choose a folder", "Choose", dir));
        Future<File> opened = Ui.open(() -> UIManager.getView().showFileChooserDialog("", tmp.getRoot().getPath()));
        assertEquals(file, choose(opened, "Choose a file", "Open", file));
        Future<File> saved = Ui.open(() -> UIManager.getView().showFileSaverDialog("copy.txt", dir.getPath()));
        assertEquals(new File(dir, "copy.txt"), choose(saved, "Save the file", "Save", null));
    }

    private static DocumentInfo document(String html, AttachmentInfo... attachments) {
        return new DocumentInfo() {
            public String getTransformedDocument() {
                return html;
            }

            public AttachmentInfo[] getAttachmentInfos() {
                return attachments;
            }
        };
    }

    /**
     * Waits until the dialog's HTML view shows a page holding this text.
     */
    private static void shows(Window w, String text) throws Exception {
        JFXPanel panel = Ui.find(w, JFXPanel.class, p -> true).get(0);
        for (int i = 0; i < 100; i++) {
            String[] body = {null};
            CountDownLatch read = new CountDownLatch(1);
            Platform.runLater(() -> {
                WebView view = (WebView) panel.getScene().getRoot();
                if (view.getEngine().getDocument() != null) {
                    body[0] = view.getEngine().getDocument().getDocumentElement().getTextContent();
                }
                read.countDown();
            });
            read.await();
            if (body[0] != null && body[0].contains(text)) {
                Thread.sleep(500);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the page does not show " + text);
    }

    @Test
    public void signaturesInfoShowsDocumentAttachmentsAndCertificates() throws Exception {
        CountDownLatch opened = new CountDownLatch(1);
        AttachmentInfo attachment = new AttachmentInfo() {
            public String getName() {
                return "contract.pdf";
            }

            public String getLocation() {
                return "http://127.0.0.1/files/1";
            }

            public void open() {
                opened.countDown();
            }

            public void save() {
            }
        };
        CertificateInfo cert = new EmptyCertInfo() {
            public String getSubjectCN() {
                return "Ivan Petrov";
            }

            public int getStatusId() {
                return 0;
            }
        };
        Future<Integer> r = Ui.open(() -> UIManager.getView().showSignaturesInfoDialog(
                document("<html><body>Payment order 17</body></html>", attachment), new CertificateInfo[]{cert}, true));
        Window w = Ui.window("Signatures of the document");
        shows(w, "Payment order 17");

        JTable attachments = Ui.find(w, JTable.class, t -> "contract.pdf".equals(t.getValueAt(0, 0))).get(0);
        SwingUtilities.invokeAndWait(() -> attachments.setRowSelectionInterval(0, 0));
        Ui.press(w, "Open");
        assertTrue(opened.await(10, TimeUnit.SECONDS));

        JTable signatures = Ui.find(w, JTable.class, t -> "Ivan Petrov".equals(t.getValueAt(0, 0))).get(0);
        assertEquals("Valid", signatures.getValueAt(0, 2));
        SwingUtilities.invokeAndWait(() -> signatures.setRowSelectionInterval(0, 0));
        Ui.click(signatures, MouseEvent.MOUSE_CLICKED, 2);
        Window certificate = Ui.window("Certificate");
        assertEquals(1, Ui.find(certificate, JTextArea.class, t -> "Ivan Petrov".equals(t.getText())).size());
        assertEquals(1, Ui.find(certificate, JTextArea.class, t -> "The certificate is valid.".equals(t.getText())).size());
        Ui.press(certificate, "OK");

        Ui.press(w, "OK");
        assertEquals(1, (int) result(r));
    }

    @Test
    public void signatureConfirmPagesThroughDocuments() throws Exception {
        Future<Integer> r = Ui.open(() -> UIManager.getView().showSignatureConfirmDialog(new DocumentInfo[]{
                document("<html><body>Order 1</body></html>"), document("<html><body>Order 2</body></html>")}));
        Window w = Ui.window("Signing the document");
        shows(w, "Order 1");
        Ui.click(Ui.find(w, PaginaterNumber.class, n -> n.getNumber() == 1).get(0), MouseEvent.MOUSE_PRESSED, 1);
        shows(w, "Order 2");
        Ui.press(w, "Sign");
        assertEquals(1, (int) result(r));
    }
}
