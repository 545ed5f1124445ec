package com.valnotec.valnotec.utils.localization;

import com.valnotec.valnotec.utils.SharedInstance;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the texts of the language chosen in SharedInstance: English or Spanish.
 */
public class Localization {
    private static final Localization instance = new Localization();
    private static final String BUNDLE = "com.valnotec.valnotec.i18n.messages";

    private Localization() {
    }

    public static Localization getInstance() {
        return instance;
    }

    /**
     * An unknown language name falls back to English; the machine's own locale never decides.
     */
    public ResourceBundle getLanguageBundle() {
        Locale locale = "Spanish".equalsIgnoreCase(SharedInstance.getInstance().getCurrentLanguage())
                ? Locale.forLanguageTag("es") : Locale.ENGLISH;
        return ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public String getString(String key) {
        return getLanguageBundle().getString(key);
    }
}
