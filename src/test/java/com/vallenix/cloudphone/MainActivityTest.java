/*
 * Drives MainActivity end to end under Robolectric against the CloudServer that TestBase starts
 * before each test. Each test launches fresh activities with start() and follows what the first
 * screen does: the consent dialog and the links it opens, the update check with its download or
 * store hand-off, the JavaScript bridge, back navigation, the resume check and the file chooser.
 * The helpers read everything through Robolectric shadows. web() gives the WebView's shadow for
 * loaded URLs and evaluated scripts, and the waitFor-based helpers run the main looper until
 * background HTTP work posts its result. Tests that skip signIn() see the consent dialog first,
 * and signed-in tests go straight to the home page.
 */
package com.vallenix.cloudphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallenix.cloudphone.helper.mAppData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends TestBase {
    /**
     * Update payload of 300,000 zero bytes; its content never matters, only its length, which is
     * compared with the downloaded file.
     */
    private static final byte[] APK = new byte[300_000];

    /**
     * setup() takes the activity through create, start, resume and visible, so its first dialog
     * and page load have happened when this returns. Each call makes a new activity, while
     * ShadowDialog.getLatestDialog keeps pointing at the last dialog shown anywhere in the test.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns. While nothing has started, the
     * compareAndSet stores null and the loop goes on; the first real intent is stored and ends the
     * wait. An intent started earlier and not yet taken would be returned instead, so callers must
     * take link intents off the queue first.
     */
    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        AtomicReference<Intent> intent = new AtomicReference<>();
        waitFor(() -> intent.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && intent.get() != null);
        return intent.get();
    }

    /**
     * The latest dialog outlives the activity that showed it, so callers pass the dialog they
     * already hold to wait for a newer one, or null when none has shown yet. If none appears,
     * waitFor times out with an AssertionError.
     */
    private static Dialog waitForUpdateDialog(Dialog before) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void consentDialogOpensLinksCancelClosesAndOkLoadsHomeAndChecksUpdate() throws Exception {
        // No signIn here, so the consent dialog shows first and the update check waits for OK; the
        // offered code 10700 reads as 1.7.0 on the later dialog.
        server.offerUpdate("Mobile", 10700, "新功能", APK);
        MainActivity cancelled = start();
        // Cancel on the consent dialog ends the activity before any page loads.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());

        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.text).contains("欢迎使用GG云手机"));
        assertFalse(text(dialog, R.id.text).contains("Ace云手机"));
        dialog.findViewById(R.id.pri).performClick();
        assertEquals(server.base() + "/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.user).performClick();
        assertEquals(server.base() + "/agreement", shadowOf(activity).getNextStartedActivity().getDataString());
        // Nothing loads in the WebView while consent is pending; both links leave the app as view
        // intents.
        assertNull(web(activity).getLastLoadedUrl());

        // OK closes the consent dialog and loads the home page at the server base, and only then
        // does the update check run, bringing up a second dialog.
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(server.base() + "/", web(activity).getLastLoadedUrl());
        assertEquals("1.7.0", text(waitForUpdateDialog(dialog), R.id.version));
    }

    @Test
    public void updateDialogOnlyForANewerVersionAndNotWhenTheServerIsDown() throws Exception {
        signIn();
        // Signed in, so no consent dialog shows. An offer of 10633 must not count as newer, so no
        // dialog shows either at once or after a settled second of background work.
        server.offerUpdate("Mobile", 10633, "同版本", APK);
        MainActivity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(server.base() + "/", web(activity).getLastLoadedUrl());
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        // 11012 shows as 1.10.12, with two digits each for the minor and patch parts; the offer's
        // note is shown with it.
        server.offerUpdate("Mobile", 11012, "修复问题", APK);
        start();
        Dialog dialog = waitForUpdateDialog(null);
        assertEquals("1.10.12", text(dialog, R.id.version));
        assertEquals("修复问题", text(dialog, R.id.updateNote));

        // With the server down the check fails without showing anything: the latest dialog is
        // still the one from the previous activity.
        server.stop();
        start();
        settle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDownloadsAndInstallsRetriesAfterFailureOpensStoreAndHelp() throws Exception {
        signIn();
        server.offerUpdate("Mobile", 10700, "新功能", APK);
        MainActivity activity = start();
        Dialog dialog = waitForUpdateDialog(null);
        // Help is clicked and its intent taken before OK, so that waitForStarted below sees the
        // install intent and not the help link.
        dialog.findViewById(R.id.help).performClick();
        assertEquals(server.base() + "/help", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.ok).performClick();
        // The APK is written to update.apk in the cache dir and handed to the installer through
        // the file provider's content URI, typed as a package archive.
        Intent install = waitForStarted(activity);
        assertEquals(Uri.parse("content://com.gg.cloudphone.fileprovider/cache/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK.length, new File(activity.getCacheDir(), "update.apk").length());

        // An offer with no APK makes the download fail, so OK opens the download page in a browser
        // instead. Once the APK is offered again, OK on the same dialog downloads and installs, so
        // the dialog stays usable after a failure.
        server.offerUpdate("Mobile", 10700, "新功能", null);
        activity = start();
        dialog = waitForUpdateDialog(dialog);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(server.base() + "/download/Mobile.apk", waitForStarted(activity).getDataString());
        server.offerUpdate("Mobile", 10700, "新功能", APK);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("application/vnd.android.package-archive", waitForStarted(activity).getType());

        // On a store channel with that store's app installed, the dialog shows the offer made for
        // that channel. OK then opens the app's details page addressed to the store package
        // instead of downloading.
        mAppData.channelName = "huawei";
        PackageInfo store = new PackageInfo();
        store.packageName = "com.huawei.appmarket";
        shadowOf(activity.getPackageManager()).installPackage(store);
        server.offerUpdate("Huawei", 10700, "商店版本", APK);
        activity = start();
        dialog = waitForUpdateDialog(dialog);
        assertEquals("商店版本", text(dialog, R.id.updateNote));
        dialog.findViewById(R.id.ok).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.gg.cloudphone", market.getDataString());
        assertEquals("com.huawei.appmarket", market.getPackage());
    }

    @Test
    public void bridgeSavesTokenAndClipboardAndAnswers() {
        MainActivity activity = start();
        // The bridge is the activity itself, and it is registered only after consent: before OK
        // there is no "Android" interface.
        MainActivity bridge = (MainActivity) web(activity).getJavascriptInterface("Android");
        assertNull(bridge);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        bridge = (MainActivity) web(activity).getJavascriptInterface("Android");
        bridge.saveUserToken("web-token");
        assertEquals("web-token", mAppData.userToken);
        // The application's startup runs again here, as on a relaunch, and the token saved through
        // the bridge must still be set afterwards.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("web-token", mAppData.userToken);
        bridge.setClipboard("复制的文字");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(bridge.isAndroid() && bridge.isGGPhone() && !bridge.isLittleBlack());
        assertEquals(103, bridge.getAndroidApiVersion());
    }

    @Test
    public void webViewBackResumeCheckAndFileChooser() {
        signIn();
        MainActivity activity = start();
        ShadowWebView web = web(activity);
        // With history, back goes back one page and leaves the activity open.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After a visit to the login page, resume evaluates no script, so the last callback stays
        // the same object.
        web.getWebViewClient().doUpdateVisitedHistory(null, server.base() + "/login", false);
        ValueCallback<String> before = web.getLastEvaluatedJavascriptCallback();
        activity.onResume();
        assertSame(before, web.getLastEvaluatedJavascriptCallback());
        // On the home page, resume evaluates checkWebActive. A "true" answer leaves the page
        // alone, while "null" makes it reload once within a second.
        web.getWebViewClient().doUpdateVisitedHistory(null, server.base() + "/", false);
        activity.onResume();
        assertNotSame(before, web.getLastEvaluatedJavascriptCallback());
        assertEquals("javascript:checkWebActive()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, web.getReloadInvocations());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, web.getReloadInvocations());

        // Starts non-null so that the null seen after cancelling proves the callback really ran.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = chosen::set;
        // The chooser is started for a result with request code 1. RESULT_OK passes the result's
        // data URI back as a one-element array, and a cancel passes null.
        web.getWebChromeClient().onShowFileChooser(null, callback, null);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri file = Uri.parse("content://docs/a.png");
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen.get());
        web.getWebChromeClient().onShowFileChooser(null, callback, null);
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());

        // Without history, back finishes the activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
