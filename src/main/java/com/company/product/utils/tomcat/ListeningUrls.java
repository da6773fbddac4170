/*
 * Holds a connector's scheme and port and turns them into a localhost URL.
 */
package com.company.product.utils.tomcat;

/**
 * The scheme and port a connector listens on.
 */
public class ListeningUrls {

    private final String scheme;

    private final int port;

    public ListeningUrls(String scheme, int port) {
        this.scheme = scheme;
        this.port = port;
    }

    /**
     * E.g. "https://localhost:4443"; null while the scheme is unknown.
     */
    public String getLocalUrl() {
        // The port is appended as given, even zero or a negative value; only a null scheme yields
        // null.
        return scheme == null ? null : scheme + "://localhost:" + port;
    }
}
