package cft.isd.ui;

import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.impl.swing.SwingView;

/**
 * Holds the one view of the program, created on first use.
 */
public class UIManager {

    static {
        // The JavaFX windows load GTK 3 and fail when AWT has loaded GTK 2 first, so AWT is asked
        // for GTK 3 before the view touches it.
        System.setProperty("jdk.gtk.version", "3");
    }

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
