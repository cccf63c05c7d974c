package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.CertificateInfo;

import javax.swing.SwingUtilities;

/**
 * Dialogs the JavaFX windows open: they are shown by the program's view on the Swing thread, so
 * the JavaFX window stays responsive.
 */
class JavaFxView {

    void showCertificateInfoDialog(CertificateInfo certInfo) {
        SwingUtilities.invokeLater(() -> UIManager.getView().showCertificateInfoDialog(certInfo));
    }
}
