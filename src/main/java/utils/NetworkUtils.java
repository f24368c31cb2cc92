/*
 * Runs HTTP work on a new thread per call and reports back through callbacks invoked on that
 * thread, not on the UI thread. getJson sends an optional body and parses the reply as one JSON
 * object, while download streams a URL into a file and reports progress. Both use open's timeouts
 * and only log failures. They signal a failure to the callback instead of throwing.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetworkUtils {

    public interface JsonCallback {
        void onResult(JSONObject jsonObject);
    }

    public interface DownloadCallback {
        void onProgress(long downloaded, long total);
    }

    // 后台请求JSON，body为空时GET，否则POST；任何失败都回调null
    public static void getJson(String url, byte[] body, JsonCallback callback) {
        new Thread(() -> {
            JSONObject result = null;
            try {
                HttpURLConnection connection = open(url);
                // Without a body the default GET is used; output is enabled only for POST.
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // getInputStream throws on HTTP error statuses, so such replies also end in a null
                // result.
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(text);
                }
                result = new JSONObject(text.toString("UTF-8"));
            } catch (Exception e) {
                ToolUtils.logToast("getJson", "请求失败：" + url + " " + e, false);
            }
            // Called exactly once, after the catch, whether or not the request succeeded.
            callback.onResult(result);
        }).start();
    }

    // 后台下载到文件，回调进度；失败时回调(-1, 100)
    public static void download(String url, File file, DownloadCallback callback) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = open(url);
                // -1 when the server sends no length, and then no intermediate progress is
                // reported.
                long total = connection.getContentLengthLong();
                long downloaded = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        // The chunk that reaches the total is not reported here. For example,
                        // 150000 bytes read in full 65536-byte chunks give (65536, 150000),
                        // (131072, 150000), then the final (150000, 150000) after the loop.
                        if (total > 0 && downloaded < total) callback.onProgress(downloaded, total);
                    }
                }
                // 空文件按失败处理，进度不能以0为总量
                if (downloaded == 0) throw new IOException("empty file");
                callback.onProgress(downloaded, downloaded);
            } catch (Exception e) {
                ToolUtils.logToast("download", "下载失败：" + url + " " + e, false);
                // Any failure, an empty download included, arrives as (-1, 100), and the partly
                // written file is left in place.
                callback.onProgress(-1, 100);
            }
        }).start();
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // In milliseconds: 5 s to connect and 10 s for each read that gets no data.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }
}
