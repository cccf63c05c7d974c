/*
 * Asks the user for a folder with a JFileChooser that is built and shown on the event dispatch
 * thread. The chooser is parented to this always-on-top frame. The result is handed back to the
 * calling thread, and the frame is disposed after every call.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class DirChooserDialog extends JFrame {

    public DirChooserDialog() {
        setAlwaysOnTop(true);
    }

    public File showDialog(final String currentDir) {
        // A one-element array lets the lambda store its result, because it cannot assign a local
        // variable.
        final File[] selectedFolder = {null};
        try {
            // invokeAndWait blocks the caller until the chooser closes; called from the event
            // dispatch thread itself it throws an Error, which the catch below prints, leaving
            // null as the result.
            SwingUtilities.invokeAndWait(() -> {
                final JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                final SksLanguageBundle bundle = SksLanguage.getBundle();
                fc.setDialogTitle(bundle.getString("CHOOSE_FOLDER_TITLE"));
                fc.setApproveButtonText(bundle.getString("CHOOSE_FOLDER_APPROVE_BUTTON"));
                fc.setApproveButtonToolTipText(bundle.getString("CHOOSE_FOLDER_APPROVE_TIP"));
                if (currentDir != null) {
                    fc.setCurrentDirectory(new File(currentDir));
                }
                if (fc.showOpenDialog(DirChooserDialog.this) == JFileChooser.APPROVE_OPTION) {
                    File localFile = fc.getSelectedFile();
                    // A chosen path that does not exist on disk, such as a typed-in name, yields
                    // null instead of a File.
                    selectedFolder[0] = localFile.exists() ? localFile : null;
                }
                dispose();
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Null when the user cancels, the folder does not exist, or the dispatch failed.
        return selectedFolder[0];
    }
}
