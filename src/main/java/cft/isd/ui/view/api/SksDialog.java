package cft.isd.ui.view.api;

/**
 * Dialog whose title and input check the caller sets.
 */
public interface SksDialog {

    void setTitle(String title);

    /**
     * The validator runs when the user confirms; while it returns false the dialog stays open and
     * shows the validation error message.
     */
    void setValidator(Validator validator);

    void setValidationErrorMessage(String validationError);
}
