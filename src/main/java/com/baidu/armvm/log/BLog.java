/*
 * Static info and debug logging that passes tag and message straight to android.util.Log.
 */
package com.baidu.armvm.log;

import android.util.Log;

/**
 * Log of the SDK's base modules, over android.util.Log.
 */
public class BLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
