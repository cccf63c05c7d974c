package cft.isd.ui.view.impl.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test helper: opens a dialog job on its own thread, finds the dialog's window and presses its
 * buttons the way a mouse click does.
 */
public class Ui {

    private static final ExecutorService CALLER = Executors.newCachedThreadPool();

    private static Future<?> opened;

    public static <T> Future<T> open(Callable<T> job) {
        Future<T> f = CALLER.submit(job);
        opened = f;
        return f;
    }

    /**
     * The reply of a job opened here.
     */
    public static <T> T answer(Future<T> f) throws Exception {
        return f.get(20, TimeUnit.SECONDS);
    }

    /**
     * Waits for a showing dialog with the given title.
     */
    public static Window window(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (opened.isDone()) {
                opened.get();
            }
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) {
                    Thread.sleep(300);
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isVisible() && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type, test));
            }
        }
        return found;
    }

    /**
     * Presses the footer button with this text.
     */
    public static void press(Window w, String text) {
        OptionButton b = find(w, OptionButton.class, o -> text.equals(o.label)).get(0);
        click(b, MouseEvent.MOUSE_CLICKED, 1);
    }

    /**
     * Presses a Swing button (file choosers) with this text.
     */
    public static void pressButton(Window w, String text) {
        JButton b = find(w, JButton.class, o -> text.equals(o.getText())).get(0);
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Gives the password field the focus, as a mouse click into it does.
     */
    public static void focus(JPasswordField field) throws Exception {
        SwingUtilities.invokeAndWait(field::requestFocus);
        for (int i = 0; i < 100 && !field.hasFocus(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Types text into the focused password field with the on-screen keyboard keys.
     */
    public static void type(Window w, String text) throws InterruptedException {
        for (char ch : text.toCharArray()) {
            KeyButton key = find(w, KeyButton.class, k -> k.getKeyValue(1).equals(String.valueOf(ch))).get(0);
            click(key, MouseEvent.MOUSE_PRESSED, 1);
            click(key, MouseEvent.MOUSE_RELEASED, 1);
        }
        Thread.sleep(200);
    }

    /**
     * Types each text on the on-screen keyboard into the dialog's password fields, in turn, and
     * presses Enter.
     */
    public static Window keyboard(String title, String... typed) throws Exception {
        Window w = window(title);
        List<JPasswordField> fields = find(w, JPasswordField.class, f -> true);
        for (int i = 0; i < typed.length; i++) {
            focus(fields.get(i));
            type(w, typed[i]);
        }
        // Enter, which the dialog's root pane binds as its on-screen enter key
        JPasswordField field = fields.get(0);
        SwingUtilities.invokeLater(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        return w;
    }

    /**
     * Puts the codes into the dialog's password fields and confirms.
     */
    public static void enter(String title, String... codes) throws Exception {
        Window w = window(title);
        List<JPasswordField> fields = find(w, JPasswordField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < codes.length; i++) {
                fields.get(i).setText(codes[i]);
            }
        });
        press(w, "Confirm");
    }

    /**
     * The text of a message box.
     */
    public static String text(Window w) {
        return find(w, JTextArea.class, t -> true).get(0).getText();
    }

    /**
     * Selects the file in the file chooser with this title and presses its approve button.
     */
    public static void choose(String title, String approve, File selected) throws Exception {
        Window w = window(title);
        JFileChooser fc = find(w, JFileChooser.class, c -> true).get(0);
        SwingUtilities.invokeAndWait(() -> fc.setSelectedFile(selected));
        pressButton(w, approve);
    }

    public static void click(Component c, int id, int count) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, count, false, MouseEvent.BUTTON1)));
    }

    /**
     * Closes the dialogs a failed test left open, so that their callers return.
     */
    public static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    w.dispose();
                }
            }
        });
    }

    /**
     * Waits until the dialog's HTML view shows a page holding this text.
     */
    public static void shows(Window w, String text) throws Exception {
        JFXPanel panel = find(w, JFXPanel.class, p -> true).get(0);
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
}
