/*
 * Bridges a web page's file input to a system picker that MainActivity opens for a result.
 */
package com.vallenix.cloudphone;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// 网页选择文件：保存回调，结果由MainActivity.onActivityResult(1)返回
public class MainWebChromeClient extends WebChromeClient {
    /**
     * The activity that owns the WebView, holds filePathCallback and receives the picker result.
     */
    private final MainActivity mainActivity;

    public MainWebChromeClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mainActivity.filePathCallback = filePathCallback;
        // fileChooserParams are ignored: any MIME type is offered, limited to openable content so
        // the returned URI can be read as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        mainActivity.startActivityForResult(Intent.createChooser(intent, null), 1);
        // Returning true tells WebView the app now owns the callback, so it must be answered
        // later, with null if the pick is cancelled.
        return true;
    }
}
