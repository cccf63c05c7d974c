package cft.isd.ui.view.api;

import java.io.File;

/**
 * The dialogs the program shows. The int results are 1 for OK, 2 for Cancel, 4 for Retry and 8
 * for close; the choosers return null on cancel.
 */
public interface SksView {

    String getLanguageTag();

    void setForLanguageTag(String languageTag);

    /**
     * uType: the low 4 bits select the buttons (0 OK, 1 OK/Cancel, 5 Retry/Cancel), the next 4 the
     * icon (0x20 question, 0x30 warning, 0x40 information); options relabel the buttons.
     */
    int showMessageBox(String lpText, String lpCaption, int uType, Object[] options);

    AcceptPrivateKeyView createAcceptCardView();

    AcceptPrivateKeyView createVirtualKeyboard();

    void showCertificateInfoDialog(CertificateInfo certInfo);

    int showSignatureConfirmDialog(DocumentInfo[] documentInfos);

    int showSignaturesInfoDialog(DocumentInfo documentInfo, CertificateInfo[] certInfo, boolean showDocument);

    File showDirectoryChooserDialog(String currentDir);

    File showFileChooserDialog(String fileName, String currentDir);

    File showFileSaverDialog(String fileName, String currentDir);
}
