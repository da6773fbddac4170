/*
 * Thin front over LangPlatform.format that supplies the locale chosen through setLocale instead of
 * English.
 */
package com.company.product.services.i18n;

import java.util.Locale;

/**
 * Messages of the platform bundle in the locale last set (process wide; the JVM default at first).
 */
public class Lang {

    /**
     * volatile so a locale set by one thread is seen by get calls on other threads without
     * locking.
     */
    private static volatile Locale locale = Locale.getDefault();

    public static String get(String token, Object... args) {
        return LangPlatform.format(locale, token, args);
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }
}
