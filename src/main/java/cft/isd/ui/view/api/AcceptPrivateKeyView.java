package cft.isd.ui.view.api;

/**
 * Dialog that asks for the current password or code and, with initialization, a new one and its
 * confirmation. After show() the getters return null if the user did not confirm.
 */
public interface AcceptPrivateKeyView extends SksDialog {

    void setAlertMessage(String message);

    void setAcceptPasswordText(String text);

    void setInitialPasswordText(String text);

    void setConfirmPasswordText(String text);

    void withInitialization();

    void withoutAcceptPassword();

    char[] getPassword();

    char[] getInitialPassword();

    char[] getConfirmPassword();

    void show();
}
