/*
 * Inflates activity_main, whose root must be a LinearLayout, and exposes that root as body
 * together with the WebView found by id.
 */
package com.vallenix.cloudphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.vallenix.cloudphone.R;

public final class ActivityMainBinding {
    private final LinearLayout rootView;
    public final LinearLayout body;
    public final WebView webview;

    private ActivityMainBinding(LinearLayout rootView, WebView webview) {
        this.rootView = rootView;
        // body is the root itself, not a child, so changes made through either field affect the
        // same layout.
        this.body = rootView;
        this.webview = webview;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.activity_main, null, false);
        // webview is null if the layout has no view with that id.
        return new ActivityMainBinding(root, root.findViewById(R.id.webview));
    }

    public View getRoot() {
        return rootView;
    }
}
