package cft.isd.ui.lang;

import java.util.ResourceBundle;

/**
 * Texts of one language. An array is stored as one value whose items are separated by '|'; for
 * the code texts the index is the code type (0 password, 1 PIN, 2 PUK, 3 user code, 4 admin code).
 */
public class SksLanguageBundle {

    private final ResourceBundle bundle;

    SksLanguageBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public String getString(String key, int index) {
        return getStringArray(key)[index];
    }

    public String[] getStringArray(String key) {
        return bundle.getString(key).split("\\|", -1);
    }
}
