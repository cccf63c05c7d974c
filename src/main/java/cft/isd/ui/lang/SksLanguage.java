package cft.isd.ui.lang;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The language of the view: "ru" or "en" (the base bundle, also used for any other tag). The
 * texts are SksLanguage*.properties beside this class.
 */
public class SksLanguage {

    private static volatile Locale locale = Locale.forLanguageTag("ru");

    private static volatile SksLanguageBundle bundle = load(locale);

    private static SksLanguageBundle load(Locale locale) {
        return new SksLanguageBundle(ResourceBundle.getBundle(SksLanguage.class.getName(), locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
    }

    public static SksLanguageBundle getBundle() {
        return bundle;
    }

    public static String getLanguageTag() {
        return locale.toLanguageTag();
    }

    public static synchronized void setForLanguageTag(String languageTag) {
        Locale newLocale = Locale.forLanguageTag(languageTag);
        bundle = load(newLocale);
        locale = newLocale;
    }
}
