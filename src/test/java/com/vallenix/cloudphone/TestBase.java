/*
 * Sets up each Robolectric test and tears it down afterwards. Before each test it starts a fresh
 * CloudServer, points the app's server setting at that server's base address, resets the channel
 * and runs application startup again so the app reads those values. After each test it stops the
 * server. Subclasses call signIn to skip the consent dialog, and use settle and waitFor to let
 * HTTP threads and main-looper tasks catch up.
 */
package com.vallenix.cloudphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenix.cloudphone.helper.mAppData;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

/** Starts the stand-in server and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    protected CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer(0);
        server.start();
        mAppData.setting.setServerAddress(server.base());
        // A test may switch to another channel, so resetting it to the build flavor here keeps
        // each test starting from the same channel.
        mAppData.channelName = BuildConfig.FLAVOR;
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Saves a user token as sign-in does and restarts the app, so no consent dialog shows. */
    protected static void signIn() {
        mAppData.setting.setUserToken("user-token");
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Lets background work run for about a second. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // 20 turns of 100 ms looper time plus 50 ms of real sleep: 2 s on the looper clock and
            // about 1 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, moving the clock 100 ms a turn, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // The looper is idled before each check, so a condition that already holds still costs
            // one turn. The real 20 ms sleep is what gives off-looper threads time to run, and 500
            // of them make the 10 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
