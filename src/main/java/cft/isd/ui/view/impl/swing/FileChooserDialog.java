/*
 * Asks the user for an existing file with a JFileChooser built and shown on the event dispatch
 * thread, parented to this always-on-top frame. It can preselect a file name and a starting
 * folder. The result is handed back to the caller, and the frame is disposed after every call.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class FileChooserDialog extends JFrame {

    public FileChooserDialog() {
        setAlwaysOnTop(true);
    }

    public File showDialog(final String fileName, final String currentDir) {
        final File[] selectedFile = {null};
        try {
            SwingUtilities.invokeAndWait(() -> {
                final JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                final SksLanguageBundle bundle = SksLanguage.getBundle();
                fc.setDialogTitle(bundle.getString("CHOOSE_FILE_TITLE"));
                fc.setApproveButtonText(bundle.getString("CHOOSE_FILE_APPROVE_BUTTON"));
                fc.setApproveButtonToolTipText(bundle.getString("CHOOSE_FILE_APPROVE_TIP"));
                // A null name becomes an empty path rather than being passed to File as null,
                // which would throw.
                fc.setSelectedFile(new File(fileName == null ? "" : fileName));
                if (currentDir != null) {
                    // Setting currentDir after setSelectedFile lets it win over the folder that an
                    // absolute fileName would otherwise move the chooser to.
                    fc.setCurrentDirectory(new File(currentDir));
                }
                if (fc.showOpenDialog(FileChooserDialog.this) == JFileChooser.APPROVE_OPTION) {
                    File localFile = fc.getSelectedFile();
                    // A name the user typed that does not exist on disk yields null instead of a
                    // File.
                    selectedFile[0] = localFile.exists() ? localFile : null;
                }
                dispose();
            });
        } catch (Throwable t) {
            // Any failure, including calling this from the event dispatch thread, is printed and
            // the method returns null.
            t.printStackTrace();
        }
        return selectedFile[0];
    }
}
