package cft.isd.ui;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.security.CertInfo;
import cft.isd.sksj.signature.DataToken;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.CertificateInfo;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The dialogs the SKSJ core asks for, shown by the view of UIManager.
 */
public class SksjView {

    /**
     * OK and Cancel buttons with the warning icon.
     */
    private static final int MB_OKCANCEL_WARNING = 0x31;

    /**
     * OK button with the warning icon.
     */
    private static final int MB_OK_WARNING = 0x30;

    public static int showMessageBox(String lpText, String lpCaption, int uType) {
        return UIManager.getView().showMessageBox(lpText, lpCaption, uType, null);
    }

    public static boolean confirmWarning(String message) {
        return confirmWarning(message, null);
    }

    /**
     * options relabel OK and Cancel in that order. Only OK confirms.
     */
    public static boolean confirmWarning(String message, Object[] options) {
        String lpCaption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        return 1 == UIManager.getView().showMessageBox(message, lpCaption, MB_OKCANCEL_WARNING, options);
    }

    public static void showWarning(String message) {
        String lpCaption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        UIManager.getView().showMessageBox(message, lpCaption, MB_OK_WARNING, null);
    }

    /**
     * Asks for the key store password on the virtual keyboard; error, if not null, is shown above
     * the keys. Returns null if the user cancels.
     */
    public static char[] showAcceptPassword(String error) {
        AcceptPrivateKeyView keyboard = UIManager.getView().createVirtualKeyboard();
        keyboard.setAlertMessage(error);
        keyboard.show();
        return keyboard.getPassword();
    }

    /**
     * Asks for a new key store password and its repetition on the virtual keyboard; the dialog
     * stays open until both are given and equal. Returns null if the user cancels.
     */
    public static char[] showAcceptInitialPassword() {
        AcceptPrivateKeyView keyboard = UIManager.getView().createVirtualKeyboard();
        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        keyboard.withoutAcceptPassword();
        keyboard.withInitialization();
        keyboard.setValidator(() -> {
            char[] initialPassword = keyboard.getInitialPassword();
            if (initialPassword.length == 0) {
                keyboard.setValidationErrorMessage(languageBundle.getString("MSG0", 0));
                return false;
            } else if (keyboard.getConfirmPassword().length == 0) {
                keyboard.setValidationErrorMessage(languageBundle.getString("MSG1"));
                return false;
            } else if (!Arrays.equals(initialPassword, keyboard.getConfirmPassword())) {
                keyboard.setValidationErrorMessage(languageBundle.getString("MSG2"));
                return false;
            }
            return true;
        });
        keyboard.show();
        return keyboard.getInitialPassword();
    }

    /**
     * Shows the verified document, its attachments and the certificates of its signatures.
     */
    public static void showInfoAboutSignatures(DataToken data, X509Certificate[] certificates, boolean showDocument)
            throws SKSJException {
        CertificateInfo[] certInfos = new CertificateInfo[certificates == null ? 0 : certificates.length];
        try {
            for (int i = 0; i < certInfos.length; i++) {
                certInfos[i] = CertInfo.build(certificates[i]);
            }
        } catch (Exception ex) {
            throw new SKSJException.UnexpectedErrorException(ex);
        }
        UIManager.getView().showSignaturesInfoDialog(data, certInfos, showDocument);
    }
}
