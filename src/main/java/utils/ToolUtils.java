/*
 * Application-wide helpers for logging with an optional toast, opening links and setting the
 * clipboard. init must run after mAppData.mInit, because it takes the application from there, and
 * before any toast or clipboard call.
 */
package utils;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.vallenix.cloudphone.helper.mAppData;

public class ToolUtils {
    private static Application application;
    private static ClipboardManager clipboardManager;

    public static void init() {
        application = mAppData.application;
        clipboardManager = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // 记录日志，需要时在界面提示
    public static void logToast(String tag, String msg, boolean showToast) {
        Log.i(tag, msg);
        if (showToast) {
            // Posting to the main looper lets any thread ask for a toast.
            HandlerUtils.uiHandler.post(() -> Toast.makeText(application, msg, Toast.LENGTH_SHORT).show());
        }
    }

    public static void startUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            logToast("startUrl", "无法打开链接：" + url, true);
        }
    }

    public static void setClipboard(String text) {
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
