/*
 * Asks the user where to save a file with a save-mode JFileChooser run on the event dispatch
 * thread, parented to this always-on-top frame. It preselects a name and can preselect a folder,
 * then disposes the frame after every call.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class FileSaverDialog extends JFrame {

    public FileSaverDialog() {
        setAlwaysOnTop(true);
    }

    public File showDialog(final String fileName, final String currentDir) {
        final File[] selectedFile = {null};
        try {
            SwingUtilities.invokeAndWait(() -> {
                final JFileChooser fc = new JFileChooser();
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                final SksLanguageBundle bundle = SksLanguage.getBundle();
                fc.setDialogTitle(bundle.getString("SAVE_FILE_TITLE"));
                fc.setApproveButtonText(bundle.getString("SAVE_FILE_APPROVE_BUTTON"));
                fc.setApproveButtonToolTipText(bundle.getString("SAVE_FILE_APPROVE_TIP"));
                // A null name becomes an empty path; with an absolute name, setting currentDir
                // afterwards decides which folder the chooser opens in.
                fc.setSelectedFile(new File(fileName == null ? "" : fileName));
                if (currentDir != null) {
                    fc.setCurrentDirectory(new File(currentDir));
                }
                if (fc.showSaveDialog(FileSaverDialog.this) == JFileChooser.APPROVE_OPTION) {
                    File localFile = fc.getSelectedFile();
                    // The file itself need not exist, only its parent folder: choosing report.pdf
                    // inside an existing folder returns that File, while a path in a missing
                    // folder returns null.
                    selectedFile[0] = localFile.getParentFile().exists() ? localFile : null;
                }
                dispose();
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Null when the user cancels, the target folder is missing, or the dispatch failed.
        return selectedFile[0];
    }
}
