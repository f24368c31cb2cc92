/*
 * Thin static wrappers over android.util.Log at info, debug and error level, with a fixed tag for
 * untagged messages.
 */
package com.baidu.armvm.log;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. Messages without a tag go under "SWLog"; debug messages
 * carry their module number in the tag.
 */
public class SWLog {
    private static final String TAG = "SWLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(int module, String msg) {
        // Example: module 3 logs under the tag SWLog-3.
        Log.d(TAG + "-" + module, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ex(String tag, Exception e) {
        // The message is the exception's string form, and the stack trace follows it.
        Log.e(tag, String.valueOf(e), e);
    }
}
