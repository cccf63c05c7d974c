package cft.isd.ui.view.api;

/**
 * Checks the data a dialog holds before it closes with OK.
 */
public interface Validator {
    boolean validate();
}
