/*
 * Tries one path against a list of base URLs. open() resets the cursor, and each next() returns
 * the next URL that opens, leaving it in the connection field.
 */
package com.obletia.util;

import java.net.URL;
import java.net.URLConnection;

/**
 * Opens base + path for each base URL in turn; connection holds the one last opened.
 */
public final class ConnectionIterator {
    public URLConnection connection;
    private String[] baseUrls = new String[0];
    private String path = "";
    private int index = 0;

    public ConnectionIterator() {
    }

    public void open(String[] baseUrls, String path) {
        // A null list counts as empty, so next() then returns false at once.
        this.baseUrls = baseUrls != null ? baseUrls : new String[0];
        this.path = path;
        this.index = 0;
        this.connection = null;
    }

    /**
     * Opens the next URL, skipping any that fail to open; false once all are used up.
     */
    public boolean next() {
        while (index < baseUrls.length) {
            // The index moves forward before the attempt, so a failing URL is never retried.
            String url = baseUrls[index++] + path;
            try {
                // openConnection does not contact the server, so only failures such as a malformed
                // URL are skipped here.
                connection = new URL(url).openConnection();
                return true;
            } catch (Exception e) {
                // try the next base URL
            }
        }
        // Cleared on exhaustion, so a stale connection is never left behind.
        connection = null;
        return false;
    }
}
