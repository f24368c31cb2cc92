/*
 * A single Handler on the main looper; anything posted to it runs on the UI thread.
 */
package utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
}
