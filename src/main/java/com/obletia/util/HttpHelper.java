/*
 * Sends one HTTP request on a connection the caller has opened and returns the response as text.
 * The SDK key and app version headers go first, then the caller's headers, then the body when
 * there is one; the status code then picks the success or error stream, which is read fully as
 * UTF-8.
 */
package com.obletia.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Stateless static helpers around HttpURLConnection and org.json.
 */
public final class HttpHelper {
    private HttpHelper() {
    }

    /**
     * Sends one request and returns the response text (the error stream's for a failing code).
     * The body is written only when not empty.
     */
    public static String request(HttpURLConnection connection, String sdkKey, String appVersion, String method,
                                 Map<String, String> headers, String body) throws IOException {
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Sdk-Key", sdkKey);
        connection.setRequestProperty("X-App-Version", appVersion);
        // setRequestProperty replaces earlier values, so a map entry with the same name overrides
        // the key and version headers.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // With no body, output is never enabled, so the request goes out without a body.
        if (body != null && !body.isEmpty()) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        // getResponseCode sends the request and waits for the status. Codes of 400 and above read
        // the error stream, which may be null.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return text.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static JSONObject parseJson(String text) throws JSONException {
        // Unlike JsonUtils.parse, malformed text throws here.
        return new JSONObject(text);
    }
}
