package cft.isd.ui.view.api;

/**
 * Marks the class that holds the skin settings of the view.
 */
public interface SkinEditor {
}
