/*
 * Looks up a message in the rsso-messages bundle for a locale, using the JVM default locale when
 * none is given, and fills its placeholders with MessageFormat. It also tells whether a locale's
 * language is written right to left.
 */
package com.zaldetra.rsso.commons;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized messages of the agent, read from the rsso-messages bundle.
 */
public class Internationalization {

    private static final String BUNDLE_NAME = "rsso-messages";
    private static final List<String> RIGHT_TO_LEFT_LANGUAGES = Arrays.asList("ar", "he", "iw", "fa", "ur");

    private Internationalization() {
    }

    public static String getValue(Locale locale, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale);
        // An unknown key makes getString throw MissingResourceException.
        return MessageFormat.format(bundle.getString(key), args);
    }

    public static boolean isRightToLeft(Locale locale) {
        // Only the language code is compared, so ar_EG matches; a null locale gives false.
        return locale != null && RIGHT_TO_LEFT_LANGUAGES.contains(locale.getLanguage());
    }
}
