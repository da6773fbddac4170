/*
 * Looks up and formats messages from one bundle; get always uses English, while Lang passes its
 * own locale through the package-private format.
 */
package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the platform bundle (i18n/platform), formatted with MessageFormat.
 */
public class LangPlatform {

    public static final String BUNDLE = "i18n/platform";

    public static String get(String token, Object... args) {
        return format(Locale.ENGLISH, token, args);
    }

    /**
     * A token missing from the bundle is formatted as its own pattern, so the message still shows it.
     */
    static String format(Locale locale, String token, Object... args) {
        String pattern;
        try {
            // getBundle also throws MissingResourceException when the bundle itself is absent, so
            // every token is then used as its own pattern; e.g. format(locale, "x {0}", 5) yields
            // "x 5".
            pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(token);
        } catch (MissingResourceException e) {
            pattern = token;
        }
        return new MessageFormat(pattern, locale).format(args);
    }
}
