/*
 * Fetches a web page over HttpURLConnection and decodes its body as text, taking the charset from
 * the Content-Type header.
 */
package com.company.product.utils.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {

    /**
     * Captures the charset parameter, which may be quoted, up to a semicolon, quote or whitespace;
     * for example, text/html; charset=ISO-8859-1 yields ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * GETs the page (HTTP or HTTPS, redirects followed) and returns its body, also for an error
     * status, decoded in the charset the response names (UTF-8 when it names none).
     */
    public static String readHtmlPage(String url, int connectTimeout, int readTimeout) throws IOException {
        // A URL that is not HTTP, such as a file URL, fails this cast with a ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/html");
            // getResponseCode sends the request, so every request setting must come before it; it
            // returns -1 when no status code can be read from the response.
            int status = connection.getResponseCode();
            Charset charset = StandardCharsets.UTF_8;
            String contentType = connection.getContentType();
            Matcher m = contentType == null ? null : CHARSET.matcher(contentType);
            // A charset name that the JVM does not support falls back to UTF-8.
            if (m != null && m.find() && Charset.isSupported(m.group(1))) {
                charset = Charset.forName(m.group(1));
            }
            // A status of 400 or more puts the body in the error stream; getErrorStream returns
            // null when there is no error body, and that yields an empty string.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                return in == null ? "" : new String(in.readAllBytes(), charset);
            }
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
