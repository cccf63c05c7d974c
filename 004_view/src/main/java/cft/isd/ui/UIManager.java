package cft.isd.ui;

import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.impl.swing.SwingView;

/**
 * Holds the one view of the program, created on first use.
 */
public class UIManager {

    private static SksView view;

    public static synchronized SksView getView() {
        if (view == null) {
            view = new SwingView();
        }
        return view;
    }

    public static void setLanguage(String lang) {
        getView().setForLanguageTag(lang);
    }

    public static String getLanguage() {
        return getView().getLanguageTag();
    }
}
