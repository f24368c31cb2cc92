/*
 * Sends a JSON POST and reports the outcome through a callback. request blocks the calling thread,
 * and the connect and the read each wait up to timeoutMs. A finished request gives the status code
 * with the body as UTF-8 text; any exception gives -1 with the exception's text.
 */
package com.nortetec.base.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {

    public interface ResponseCallback {
        void onResponse(int responseCode, String contents);
    }

    /**
     * POSTs the JSON body on the calling thread and hands the answer to the callback; a request
     * that fails gives -1 and the error.
     */
    public static void request(Map<String, String> header, String url, String body, int timeoutMs,
                               ResponseCallback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type in header replaces it.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                // The body is always sent as UTF-8, matching the charset in the Content-Type.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // From 400 on the body comes from the error stream, which may be null; the contents
            // then stay empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(contents);
                }
            }
            // Decoded as UTF-8 whatever charset the server names.
            callback.onResponse(code, contents.toString("UTF-8"));
        } catch (Exception e) {
            // Any failure, including a timeout or an unreachable host, gives code -1 and the
            // exception's text.
            callback.onResponse(-1, String.valueOf(e));
        }
    }
}
