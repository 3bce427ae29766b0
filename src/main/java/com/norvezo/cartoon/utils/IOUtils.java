/*
 * Null-tolerant release helpers: close disconnects an HTTP connection, and closeQuietly closes a
 * stream and swallows its IOException, so either can run in a finally block whatever was opened.
 */
package com.norvezo.cartoon.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

public class IOUtils {

    public static void close(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
