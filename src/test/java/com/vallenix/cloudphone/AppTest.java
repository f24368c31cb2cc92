/*
 * Checks that application start reads the saved token, builds the URLs from the test server's
 * address and leaves HEVC support off. It then checks that MainActivity loads the home page in its
 * WebView.
 */
package com.vallenix.cloudphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import com.nortetec.base.check265.CheckH265;
import com.vallenix.cloudphone.helper.mAppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends TestBase {

    @Test
    public void startRunsTheStartupTasksAndOpensMainActivity() {
        mAppData.setting.setUserToken("saved");
        // onCreate is run by hand after the token is saved, so that mInit reads the new value.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("saved", mAppData.userToken);
        assertEquals(server.base() + "/api/softwareInfo", mAppData.urlSoftwareInfo);
        assertFalse(CheckH265.isSupportH265);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView's last loaded URL must equal urlHomePage as built from the server address.
        assertEquals(mAppData.urlHomePage, shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
