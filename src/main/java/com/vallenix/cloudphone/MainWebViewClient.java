/*
 * Keeps MainActivity.nowUrl equal to the WebView's latest history entry.
 */
package com.vallenix.cloudphone;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// 记录当前页面地址，供onResume判断是否是登录页
public class MainWebViewClient extends WebViewClient {
    private final MainActivity mainActivity;

    public MainWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Runs on every history update, reloads included, and simply overwrites the previous
        // value.
        mainActivity.nowUrl = url;
    }
}
