/*
 * Resolves the request locale through Spring's cookie-based resolver and passes each resolved
 * locale to Lang before returning it.
 */
package com.company.product.ui.utils;

import com.company.product.services.i18n.Lang;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.i18n.CookieLocaleResolver;

public class LocalizationResolver extends CookieLocaleResolver {

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        Locale locale = super.resolveLocale(request);
        Lang.setLocale(locale);
        return locale;
    }
}
