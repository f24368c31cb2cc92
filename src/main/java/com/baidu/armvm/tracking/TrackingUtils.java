/*
 * Keeps a session's error record and ships finished sessions. handlerErrCode stamps the last error
 * into SdkTrackingData, and report posts the record to a HandlerThread started by init, where it
 * is serialized and appended to tracking.log through StatisticsHelper. init and report share the
 * class lock, so report sees a handler that init has fully set.
 */
package com.baidu.armvm.tracking;

import android.os.Handler;
import android.os.HandlerThread;

import com.baidu.armvm.log.SWLog;
import com.nortetec.base.uplog.StatisticsHelper;

/**
 * Fills a session's error record and reports finished sessions, one JSON line each in
 * tracking.log of the SDK's log folder, written on the tracking thread.
 */
public class TrackingUtils {
    /**
     * Null until init runs.
     */
    static Handler sHandler;

    /**
     * Startup initializer: starts the tracking thread. Reports before it are dropped.
     */
    public static synchronized void init() {
        // Repeated calls start no second thread.
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("SdkTracking");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Codes 0x20000 to 0x2FFFF are answers of the cloud phone's server; all others are the SDK's.
     */
    public static boolean isServerErrCode(int errCode) {
        // Example: 0x20001 >> 16 is 2, a server code; ERR_CONNECT 196609 is 0x30001, giving 3, the
        // SDK's; a negative code shifts to -1 and counts as the SDK's.
        return (errCode >> 16) == 2;
    }

    public static void handlerErrCode(SdkTrackingData data, int errCode) {
        if (data == null) {
            return;
        }
        ErrorCodeInfo info = data.getErrorCodeInfo();
        // Created on the first error; later errors overwrite the same record, so only the last one
        // is kept.
        if (info == null) {
            info = new ErrorCodeInfo();
            data.setErrorCodeInfo(info);
        }
        info.errorCode = errCode;
        info.errTime = System.currentTimeMillis();
        info.serverErrCode = isServerErrCode(errCode);
        // Exactly one of the two flags is true.
        info.sdkErrCode = !info.serverErrCode;
    }

    public static synchronized void report(SdkTrackingData data) {
        if (sHandler == null) {
            SWLog.e("TrackingUtils", "tracking not started, report dropped");
            return;
        }
        sHandler.post(() -> {
            // Serialized on the tracking thread after report has returned, so it reflects the
            // record at that time.
            String json = data.toString();
            SWLog.i("TrackingUtils", "report: " + json);
            StatisticsHelper.writeLine("tracking.log", json);
        });
    }
}
