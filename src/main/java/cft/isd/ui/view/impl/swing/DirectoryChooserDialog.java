/*
 * Implements DirectoryChooserView as three steps: setInitialDirectory, then show, which blocks on
 * a modal folder chooser, then getSelectedFile. Unlike DirChooserDialog, it does no thread
 * switching, uses no parent window and does no existence check.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.DirectoryChooserView;

import java.io.File;

import javax.swing.JFileChooser;

public class DirectoryChooserDialog implements DirectoryChooserView {

    private File currentDirectory = null;

    private File selectedFile = null;

    @Override
    public void setInitialDirectory(File directory) {
        currentDirectory = directory;
    }

    @Override
    public void show() {
        final JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // A null directory makes JFileChooser start in the user's default directory.
        fc.setCurrentDirectory(currentDirectory);
        final SksLanguageBundle bundle = SksLanguage.getBundle();
        fc.setDialogTitle(bundle.getString("CHOOSE_FOLDER_TITLE"));
        fc.setApproveButtonText(bundle.getString("CHOOSE_FOLDER_APPROVE_BUTTON"));
        fc.setApproveButtonToolTipText(bundle.getString("CHOOSE_FOLDER_APPROVE_TIP"));
        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice overwrites selectedFile; cancelling leaves whatever it held
            // before.
            selectedFile = fc.getSelectedFile();
        }
    }

    @Override
    public File getSelectedFile() {
        return selectedFile;
    }
}
