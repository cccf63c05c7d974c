/*
 * Base for dialogs that show a transformed document in an HTML panel along with attachment
 * information. docVisibility decides whether the HTML panel is shown and whether document content
 * is loaded into it. When it is visible, the dialog is sized to WIDTH by 80% of the screen height.
 * dispose hands cleanup to the HTML scene.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.api.DocumentInfo;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

abstract class DocumentInfoHolder extends SksMainDialog {

    /**
     * Shared by every subclass because it is static, and read each time the document is made
     * visible.
     */
    protected static int WIDTH = 750;

    public DocumentInfoHolder(String title, int messageType, int optionType) {
        super(title, messageType, optionType);
        // Field initializers run after super(...) returns, so htmlScene already exists when
        // setDocVisibility uses it here.
        setDocVisibility(true);
    }

    public DocumentInfoHolder(String title, int messageType, int optionType, @Nullable Object[] options) {
        super(title, messageType, optionType, options);
        setDocVisibility(true);
    }

    protected HtmlScene4javaFX htmlScene = new HtmlScene4javaFX();

    protected AttachmentInfoBox attachInfoBox = new AttachmentInfoBox();

    private boolean docVisibility;

    public void setDocVisibility(boolean visibility) {
        docVisibility = visibility;
        htmlScene.getHtmlPanel().setVisible(docVisibility);
        if (docVisibility) {
            Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Example: a 1080-pixel-high screen gives (int)(1080 * 0.8) = 864, so the dialog
            // becomes 750 by 864.
            int height = (int) (sSize.height * 0.8);
            setSize(WIDTH, height);
        } else setPreferredSize();
    }

    protected void loadSceneContent(DocumentInfo documentInfo) {
        // Attachments are updated before the visibility check, so they refresh even when the
        // document is hidden; a null documentInfo passes null.
        attachInfoBox.setAttachmentInfos(documentInfo != null ? documentInfo.getAttachmentInfos() : null);
        if (!docVisibility) return;
        // The load is queued on the event dispatch thread and runs inside the run method of a
        // SpinDialog tied to this dialog, started by spin().
        SwingUtilities.invokeLater(() -> new SpinDialog(dialog) {
            @Override
            protected void run() {
                htmlScene.loadContent(documentInfo != null ? documentInfo.getTransformedDocument() : null);
            }
        }.spin());
    }

    protected JComponent getHtmlPanel() {
        return htmlScene.getHtmlPanel();
    }

    @Override
    protected void dispose() {
        htmlScene.dispose(dialog);
    }
}
