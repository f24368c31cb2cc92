/*
 * Wraps Handler.sendEmptyMessageDelayed so that a timer aimed at a handler that is already gone is
 * skipped.
 */
package com.baidu.armvm.util;

import android.os.Handler;

public class HandlerUtils {

    /**
     * A null handler is skipped, since destroy and release null the handlers that timers still
     * point at.
     */
    public static void sendEmptyMessageDelayed(Handler handler, int what, long delayMillis) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }
}
