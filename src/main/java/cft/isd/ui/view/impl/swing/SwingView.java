/*
 * Implements SksView with Swing dialogs. Each call builds a new dialog, shows it and returns its
 * result, so no dialog state is kept between calls. A static initializer runs once when the class
 * loads. It keeps the JavaFX runtime alive after its last window closes, switches Swing to the
 * system look and feel, and writes localized file chooser texts. Language changes go through the
 * shared language bundle and rewrite those texts, so choosers opened afterwards use the new
 * language.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.api.SksView;

import java.io.File;

import javafx.application.Platform;

import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class SwingView implements SksView {

    static {
        // Without this, the JavaFX runtime shuts down when its last window closes and cannot be
        // started again in this process.
        Platform.setImplicitExit(false);   // for JavaFX
        // A failure in either step is swallowed; if setting the look and feel throws, the file
        // chooser texts are not set here either.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIFileChooserLanguageDecorator.setTexts(SksLanguage.getBundle());
        } catch (Throwable ignore) {
        }
    }

    @Override
    public String getLanguageTag() {
        return SksLanguage.getLanguageTag();
    }

    @Override
    public void setForLanguageTag(String languageTag) {
        SksLanguage.setForLanguageTag(languageTag);
        UIFileChooserLanguageDecorator.setTexts(SksLanguage.getBundle());
    }

    @Override
    public int showMessageBox(String lpText, String lpCaption, int uType, @Nullable Object[] options) {
        try {
            // uType packs two fields: bits 4 to 7 hold the message type and bits 0 to 3 the option
            // type, so 0x31 yields messageType 0x30 and optionType 0x1.
            int messageType = uType & 0xf0;
            int optionType = uType & 0xf;
            SksMessageDialog dialog = new SksMessageDialog(lpText, lpCaption, messageType, optionType, options);
            return dialog.createAndShow();
        } catch (Throwable t) {
            // Any failure while building or showing the dialog is reported to the caller as 0.
            return 0;
        }
    }

    @Override
    public AcceptPrivateKeyView createAcceptCardView() {
        return new AcceptCardDialog();
    }

    @Override
    public AcceptPrivateKeyView createVirtualKeyboard() {
        return new VirtualKeyboardDialog();
    }

    @Override
    public void showCertificateInfoDialog(CertificateInfo certInfo) {
        CertificateInfoDialog dialog = new CertificateInfoDialog(certInfo);
        dialog.createAndShow();
    }

    @Override
    public int showSignatureConfirmDialog(DocumentInfo[] documentInfos) {
        SignatureConfirmDialog dialog = new SignatureConfirmDialog(documentInfos);
        return dialog.createAndShow();
    }

    @Override
    public int showSignaturesInfoDialog(DocumentInfo documentInfo, CertificateInfo[] certInfo, boolean showDocument) {
        SignaturesInfoDialog dialog = new SignaturesInfoDialog(documentInfo, certInfo);
        // Set before createAndShow so the document part starts out shown or hidden as requested.
        dialog.setDocVisibility(showDocument);
        return dialog.createAndShow();
    }

    @Override
    @Nullable
    public File showDirectoryChooserDialog(@Nullable String currentDir) {
        DirChooserDialog dialog = new DirChooserDialog();
        // The chooser's result is returned unchanged and may be null, as the annotation allows.
        return dialog.showDialog(currentDir);
    }

    @Override
    @Nullable
    public File showFileChooserDialog(@Nullable String fileName, @Nullable String currentDir) {
        FileChooserDialog dialog = new FileChooserDialog();
        return dialog.showDialog(fileName, currentDir);
    }

    @Override
    @Nullable
    public File showFileSaverDialog(@Nullable String fileName, @Nullable String currentDir) {
        FileSaverDialog dialog = new FileSaverDialog();
        return dialog.showDialog(fileName, currentDir);
    }
}
