/*
 * Checks that LocalizationResolver picks the locale cookie over the request's Accept-Language
 * locale, and falls back to the Accept-Language locale when no cookie is present. It also checks
 * that the resolved locale is the one Lang.get formats numbers with. The request is a dynamic
 * proxy backed by a small map of attributes, and Lang's locale is reset afterwards because it
 * outlives the test.
 */
package com.company.product.ui.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.company.product.services.i18n.Lang;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

class LocalizationResolverTest {

    /** A request with the given cookies and Accept-Language locale; attributes are kept. */
    private static HttpServletRequest request(Locale acceptLocale, Cookie... cookies) {
        // Backing the attribute methods with a map lets the resolver store a value on the request
        // and read it back later.
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(LocalizationResolverTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCookies": return cookies;
                        case "getLocale": return acceptLocale;
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": return attributes.put((String) args[0], args[1]);
                        case "removeAttribute": return attributes.remove(args[0]);
                        // Every other request method returns null.
                        default: return null;
                    }
                });
    }

    @Test
    void cookieLocaleReachesLang() {
        LocalizationResolver resolver = new LocalizationResolver();
        try {
            // The cookie uses Spring's default cookie name, and its value is a language tag.
            Cookie cookie = new Cookie(CookieLocaleResolver.DEFAULT_COOKIE_NAME, "de-DE");
            assertEquals(Locale.GERMANY, resolver.resolveLocale(request(Locale.US, cookie)));
            // German formatting groups thousands with a dot and uses a comma for decimals, which
            // shows that resolving the locale also set Lang's locale.
            assertEquals("1.234,5", Lang.get("{0,number}", 1234.5));

            assertEquals(Locale.US, resolver.resolveLocale(request(Locale.US)));
            // US formatting uses a comma to group thousands and a dot for decimals.
            assertEquals("1,234.5", Lang.get("{0,number}", 1234.5));
        } finally {
            // Lang's locale is reset in finally, so no other test inherits German or US
            // formatting.
            Lang.setLocale(Locale.ENGLISH);
        }
    }
}
