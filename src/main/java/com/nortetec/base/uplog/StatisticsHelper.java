/*
 * Keeps the SDK's log folder, swsdk under the app's files directory, and appends lines to files in
 * it. init must run before any path is built, since getFilePath reads the stored context;
 * PlaySdkManager calls it in its constructor. writeLine is synchronized, so lines from the
 * tracking thread and other callers don't interleave within the process.
 */
package com.nortetec.base.uplog;

import android.content.Context;

import com.baidu.armvm.log.SWLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's log folder under the app's files: error records, the video quality log and the
 * tracking reports.
 */
public class StatisticsHelper {
    private static Context sContext;
    private static String sEvaDataLogPath;

    public static void init(Context context) {
        // Keeps the application context, which outlives the activity or view context passed in.
        sContext = context.getApplicationContext();
    }

    public static String getFilePath() {
        // The trailing slash lets callers append a file name directly.
        return new File(sContext.getFilesDir(), "swsdk").getAbsolutePath() + "/";
    }

    public static String getEvaDataLogPath() {
        // Null until setEvaDataLogPath has run.
        return sEvaDataLogPath;
    }

    public static void setEvaDataLogPath(String path) {
        sEvaDataLogPath = path;
    }

    public static void upErrLog(int errCode, String msg) {
        // One line: time in millis, error code and message, separated by spaces.
        writeLine("errLog.txt", System.currentTimeMillis() + " " + errCode + " " + msg);
    }

    /**
     * Appends one line to a file of the log folder, creating the folder when needed.
     */
    public static synchronized void writeLine(String fileName, String line) {
        File dir = new File(getFilePath());
        // The result is ignored; a folder that can't be made surfaces as an IOException when the
        // file is opened.
        dir.mkdirs();
        // true opens the file for appending, so earlier lines stay.
        try (Writer writer = new FileWriter(new File(dir, fileName), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // Logged and swallowed, so the line is lost.
            SWLog.ex("StatisticsHelper", e);
        }
    }
}
