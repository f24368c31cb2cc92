/*
 * Launches MainActivity once through Robolectric and prints the app name, the URL the WebView
 * loaded and the visible text of every dialog still showing. Unlike the tests, it starts no server
 * and changes no setting, so it talks to whatever address the app's setting already holds.
 */
package com.vallenix.cloudphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: boots the app and its launcher activity against the server of the
 * app's setting (the stand-in server on this machine) and prints what the first screen shows.
 * Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // give the update check time to answer
        for (int i = 0; i < 30; i++) {
            // Each turn moves the main looper 100 ms and sleeps 50 ms so background threads can
            // post back. 30 turns make 3 s of looper time and about 1.5 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("web view: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing filter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog --");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // Walks the tree depth-first. A shown TextView with text is printed and not descended
        // into, which covers buttons too because they are TextViews. Any other view group is
        // walked child by child, and a hidden group prints nothing because isShown is false for
        // its children.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
