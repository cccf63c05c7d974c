/*
 * Answers callback arrays by showing dialogs through the view that UIManager returns, and writes
 * the user's answers back onto each callback. handle walks the array once and recognises three
 * callback types. A message-box callback gets its button result narrowed to three values. A
 * key-overwrite callback gets a confirmation dialog, and a refusal marks it skipped. A code
 * callback gets a fresh accept-card view, set up for its operation type and given a validator; the
 * entered codes are copied back to it afterwards. The static helpers supply the empty, equality
 * and length checks used by every validator.
 */
package dalrenex;

import cft.isd.security.sks.utils.callbacks.GenKeySkippedCallback;
import cft.isd.security.sks.utils.callbacks.MessageUIYNCallback;
import cft.isd.security.sks.utils.callbacks.PinCodeCallback;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.SksView;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Стандартный CallbackHandler.
 */
public class SKSCallbackHandler implements CallbackHandler {

    /**
     * Upper bound for a new code, enforced by checkMaxCodeLength: a code of 8 chars passes and one
     * of 9 fails.
     */
    private static final int MAX_CODE_LENGTH = 8;

    /**
     * Show message box to user for confirmation.
     *
     * @param message message text
     * @return true if the user confirmed
     */
    private boolean confirmWarning(String message) {
        // The uType of 49 below is 0x30 + 0x01, the warning-icon and OK/Cancel values in the
        // layout that sksj.MessageBox documents.
        String lpCaption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        // OK/Cancel buttons with warning icon
        int uType = 49;
        SksView view = UIManager.getView();
        // Only ID_OK counts as confirmation; any other return value means refusal.
        return MessageUIYNCallback.ID_OK == view.showMessageBox(message, lpCaption, uType, null);
    }

    /**
     * Handle callbacks
     *
     * @param callbacks callbacks to handle
     */
    @Override
    public void handle(Callback[] callbacks) {
        // Callbacks are processed in array order. A callback of any other type falls through every
        // branch and is ignored without an exception.
        for (Callback c : callbacks) {
            if (c instanceof MessageUIYNCallback) {
                MessageUIYNCallback mc = ((MessageUIYNCallback) c);
                String lpCaption = mc.getTitle();
                String lpText = mc.getMessage();
                // The option type and the message type sit in separate bit ranges, so their sum
                // rebuilds the combined value that sksj.MessageBox split apart. For example, 0x01
                // + 0x30 gives 0x31.
                int uType = mc.getOptionType() + mc.getMessageType();
                SksView view = UIManager.getView();
                int res = view.showMessageBox(lpText, lpCaption, uType, null);
                // ID_OK and ID_RETRY are passed through; every other result is reported as
                // ID_CANCEL.
                res = (res == MessageUIYNCallback.ID_OK) ? MessageUIYNCallback.ID_OK
                        : ((res == MessageUIYNCallback.ID_RETRY) ? MessageUIYNCallback.ID_RETRY : MessageUIYNCallback.ID_CANCEL);
                mc.setSelection(res);
            } else if (c instanceof GenKeySkippedCallback) {
                GenKeySkippedCallback gks = (GenKeySkippedCallback) c;
                SksLanguageBundle languageBundle = SksLanguage.getBundle();
                // If the container is 0 or unrecognised, msg stays empty, but the confirmation
                // dialog is still shown and its answer still sets the skipped flag.
                String msg = "";
                switch (gks.getContainer()) {
                    case GenKeySkippedCallback.FILE_SYSTEM_CONTAINER:
                        msg = String.format(languageBundle.getString("REWRITE_FILE_KEY"), gks.getPrompt());
                        break;
                    case GenKeySkippedCallback.SMART_CARD_CONTAINER:
                        msg = String.format(languageBundle.getString("REGENERATE_KEY"), gks.getPrompt());
                        break;
                    case 0:
                    default:
                        break;
                }
                // Skipped becomes true whenever the dialog returns anything other than ID_OK,
                // including when it is closed without a choice.
                gks.setSkipped(!confirmWarning(msg));
            } else if (c instanceof PinCodeCallback) {
                PinCodeCallback pc = (PinCodeCallback) c;
                int operationType = pc.getOperationType();
                SksView view = UIManager.getView();
                SksLanguageBundle languageBundle = SksLanguage.getBundle();
                // codeType names the code being entered and newCodeType names the code being set.
                // Both pick strings from the bundle. newCodeType is also used as an index into the
                // MSG0 array, so it must lie within that array's bounds.
                int attempts = pc.getAttempts();
                int codeType = pc.getPinCode();
                int newCodeType = pc.getNewPinCode();
                // Each code callback gets its own view instance. The lambdas below capture apk and
                // read its fields when the validator runs.
                AcceptPrivateKeyView apk = view.createAcceptCardView();
                // INITIALIZE asks only for a new code; ACCEPT asks for the current code; CHANGE asks
                // for the current code and a new one; UNLOCK and UNLOCK_WITH_INIT use the unlock
                // title, and UNLOCK_WITH_INIT also asks for a new code.
                switch (operationType) {
                    case PinCodeCallback.INITIALIZE:
                        apk.setTitle(languageBundle.getString("TITLE_ACCEPT_INITIAL_PIN", newCodeType));
                        apk.setAlertMessage(String.format(languageBundle.getString("PWD_INFO", newCodeType), attempts));
                        // Only the new-code and confirmation fields are used, so the validator
                        // does not check the current code.
                        apk.withoutAcceptPassword();
                        apk.withInitialization();
                        apk.setInitialPasswordText(languageBundle.getString("NEW_PWD", newCodeType));
                        // The checks run in a fixed order, and the first failure sets its message
                        // and returns false. The order is: new code empty, confirmation empty,
                        // mismatch, then length over MAX_CODE_LENGTH.
                        apk.setValidator(() -> {
                            // initial code + confirm
                            char[] initialPassword = apk.getInitialPassword();
                            char[] confirmPassword = apk.getConfirmPassword();
                            if (isEmpty(initialPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getStringArray("MSG0")[newCodeType]);
                                return false;
                            } else if (isEmpty(confirmPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG1"));
                                return false;
                            } else if (isNotEquals(initialPassword, confirmPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG2"));
                                return false;
                            } else if (!checkMaxCodeLength(initialPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG_NEW_CODE_LENGTH", newCodeType));
                                return false;
                            }
                            return true;
                        });
                        apk.show();
                        break;
                    case PinCodeCallback.ACCEPT: {
                        // The caller's prompt, the reason access is needed, is shown as the alert
                        // text.
                        String reason = pc.getPrompt();
                        apk.setTitle(languageBundle.getString("TITLE_ACCEPT_PIN"));
                        apk.setAlertMessage(reason);
                        // The label joins the code name with the remaining attempts, for example
                        // with attempts of 3 it ends in ": 3)".
                        apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) + " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " + attempts + ")");
                        apk.setValidator(() -> {
                            // current code
                            if (isEmpty(apk.getPassword())) {
                                // The message is keyed by codeType and read from a freshly fetched
                                // bundle rather than the captured languageBundle.
                                apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
                                return false;
                            }
                            return true;
                        });
                        apk.show();
                        break;
                    }
                    // CHANGE shows both the current-code field and the new-code fields but sets no
                    // alert message. Its validator checks the current code first and then applies
                    // the same four new-code checks as INITIALIZE.
                    case PinCodeCallback.CHANGE: {
                        apk.setTitle(languageBundle.getString("TITLE_CHANGE_PIN", newCodeType));
                        apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) + " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " + attempts + ")");
                        apk.withInitialization();
                        apk.setInitialPasswordText(languageBundle.getString("NEW_PWD", newCodeType));
                        apk.setValidator(() -> {
                            // current code
                            if (isEmpty(apk.getPassword())) {
                                apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
                                return false;
                            }
                            // initial code + confirm
                            char[] initialPassword = apk.getInitialPassword();
                            char[] confirmPassword = apk.getConfirmPassword();
                            if (isEmpty(initialPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getStringArray("MSG0")[newCodeType]);
                                return false;
                            } else if (isEmpty(confirmPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG1"));
                                return false;
                            } else if (isNotEquals(initialPassword, confirmPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG2"));
                                return false;
                            } else if (!checkMaxCodeLength(initialPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG_NEW_CODE_LENGTH", newCodeType));
                                return false;
                            }
                            return true;
                        });
                        apk.show();
                        break;
                    }
                    case PinCodeCallback.UNLOCK: {
                        // The title is keyed by newCodeType, although only the current-code field
                        // is set up and validated here.
                        apk.setTitle(languageBundle.getString("TITLE_UNLOCK_PIN", newCodeType));
                        apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) + " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " + attempts + ")");
                        apk.setValidator(() -> {
                            // current code
                            if (isEmpty(apk.getPassword())) {
                                apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
                                return false;
                            }
                            return true;
                        });
                        apk.show();
                        break;
                    }
                    case PinCodeCallback.UNLOCK_WITH_INIT: {
                        // Same fields and validator as CHANGE, with the unlock title. These are
                        // the fields sksj.gui_unlock_pin selects when its output buffer can hold a
                        // new code.
                        apk.setTitle(languageBundle.getString("TITLE_UNLOCK_PIN", newCodeType));
                        apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) + " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " + attempts + ")");
                        apk.withInitialization();
                        apk.setInitialPasswordText(languageBundle.getString("NEW_PWD", newCodeType));
                        apk.setValidator(() -> {
                            // current code
                            if (isEmpty(apk.getPassword())) {
                                apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
                                return false;
                            }
                            // initial code + confirm
                            char[] initialPassword = apk.getInitialPassword();
                            char[] confirmPassword = apk.getConfirmPassword();
                            if (isEmpty(initialPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getStringArray("MSG0")[newCodeType]);
                                return false;
                            } else if (isEmpty(confirmPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG1"));
                                return false;
                            } else if (isNotEquals(initialPassword, confirmPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG2"));
                                return false;
                            } else if (!checkMaxCodeLength(initialPassword)) {
                                apk.setValidationErrorMessage(languageBundle.getString("MSG_NEW_CODE_LENGTH", newCodeType));
                                return false;
                            }
                            return true;
                        });
                        apk.show();
                        break;
                    }
                }
                // Both values are copied back for every operation type. If the type matches no
                // case, the view is never shown, but its values are still read and stored on the
                // callback.
                pc.setPin(apk.getPassword());
                pc.setNewPin(apk.getInitialPassword());
            }
        }
    }

    /**
     * Проверка на пустое поле.
     *
     * @param code значение токена.
     * @return результат.
     */
    private static boolean isEmpty(char[] code) {
        // A null array counts as not empty; only a zero-length array is empty. So a field the view
        // returns as null passes the emptiness checks.
        return code != null && Arrays.equals(code, new char[0]);
    }

    /**
     * Проверка на неравенство значений токенов.
     *
     * @param code    код ПИН карты, подтверждающий подпись.
     * @param confirm поверка кода ПИН карты, подтверждающий подпись.
     * @return результат.
     */
    private static boolean isNotEquals(char[] code, char[] confirm) {
        // Two nulls compare equal, and null against a non-null array compares unequal; otherwise
        // the arrays are compared char by char.
        return !Arrays.equals(code, confirm);
    }

    /**
     * Проверка на максимальную разрешенную длину.
     *
     * @param code код ПИН карты, подтверждающий подпись.
     * @return результат. Если true, то соответсвует.
     */
    private static boolean checkMaxCodeLength(char[] code) {
        // The caller must pass a non-null array, because its length is read directly.
        return (code.length <= MAX_CODE_LENGTH);
    }

}
