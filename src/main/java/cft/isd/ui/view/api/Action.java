package cft.isd.ui.view.api;

/**
 * Handler run by a view component, such as a close button or a page switch.
 */
public interface Action {
    void execute();
}
