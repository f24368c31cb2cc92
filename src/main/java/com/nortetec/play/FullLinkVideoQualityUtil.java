/*
 * Collects per-frame video quality records from the WebRTC callbacks and the renderer, in one of
 * two modes chosen by start(). In instant mode each record is parsed as JSON, stamped with the
 * current time and buffered in evaData. A HandlerThread then posts the buffer in batches to
 * reportUrl every reportGap seconds. Otherwise each record gets a local-time prefix and is queued
 * for a background thread that writes it to evaData.log. setReportInfo() has to run before
 * start(), because instant mode won't start without a token, a filename and a positive gap;
 * destroy() stops collection and tears down the callback, thread, writer and handler.
 */
package com.nortetec.play;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.armvm.log.BLog;
import com.baidu.armvm.log.SWLog;
import com.baidu.armvm.mciwebrtc.WebrtcCoreCallback;
import com.baidu.armvm.util.HandlerUtils;
import com.nortetec.base.http.HttpUtils;
import com.nortetec.base.uplog.StatisticsHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class FullLinkVideoQualityUtil {

    private final static String TAG = "FullLinkVideoQuality";
    private static HandlerThread mHandlerThread;
    static FullLinkVideoQualityManagerHandler mManagerHandler;

    /**
     * Interval in seconds; it is multiplied by 1000 when messages are scheduled.
     */
    public static int reportGap = 1;
    final static int HANDLER_REPORT_VIDEO_QUALITY = 10;
    private static String reportUrl, reportToken, reportPadCode, reportFilename;
    /**
     * Raw list of JSONObject records in instant mode, guarded by DATA_LOCK; reportEvaData() swaps
     * it for null each cycle.
     */
    private static List evaData;
    private static final Object DATA_LOCK = new Object();
    /**
     * Chooses the mode for the current session: true buffers records for HTTP upload, false writes
     * them to the log file.
     */
    private static boolean instantReport;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Volatile because the callback threads, the logger loop and the start/destroy caller all read
     * it.
     */
    public static volatile boolean sAllowCollectEvaData = false;
    private static final BlockingQueue<String> LOG_QUEUE = new LinkedBlockingQueue<>();
    private static Thread logThread;
    private static BufferedWriter writer;
    private static final Object WRITER_LOCK = new Object();
    /**
     * Absolute path of the current log file, also handed to StatisticsHelper.
     */
    public static String evaDataLogFile;

    /**
     * Completion callback passed to HttpUtils.request; the response is only logged.
     */
    private static void logResponse(int responseCode, String contents) {
        BLog.i(TAG, "onResponseCallback responseCode: " + responseCode + ", contents: " + contents);
    }

    // 收集视频质量数据
    public static void appendData(String info) {
        // Nothing is collected until start() sets sAllowCollectEvaData, and empty records are
        // dropped.
        if (sAllowCollectEvaData && !TextUtils.isEmpty(info)) {
            // Instant mode: the record must be valid JSON or it is dropped.
            if (instantReport) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(info);
                    if (jsonObject.has("downRate")) {
                        // Converts downRate from an integer to a string with at most three
                        // decimals, e.g. 1536 becomes "1.5" and 2048 becomes "2".
                        jsonObject.put("downRate", new DecimalFormat("#.###").format(jsonObject.getInt("downRate") / 1024.0));
                    }
                    jsonObject.put("timestamp", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // jsonObject stays null only when info fails to parse; if a later step in the try
                // throws, the parsed object is still kept.
                if (jsonObject == null) {
                    return;
                }
                synchronized (DATA_LOCK) {
                    // The list is created lazily, because start() and reportEvaData() both reset
                    // it to null.
                    if (evaData == null) {
                        evaData = new ArrayList();
                    }
                    evaData.add(jsonObject);
                }
            } else {
                String log;
                // SimpleDateFormat is not thread-safe and the callback threads share it.
                synchronized (dateFormat) {
                    log = dateFormat.format(new Date()) + " " + info;
                }
                // offer() never blocks the callback thread; a failed insert only drops this one
                // record.
                if (!LOG_QUEUE.offer(log)) {
                    Log.w(TAG, "Log queue is full, dropping log: " + log);
                }
            }
        }
    }

    /**
     * Runs on EvaLoggerThread. take() blocks until a record arrives, so an idle loop ends only
     * when destroy() interrupts it. That interrupt breaks out even if records are still queued.
     */
    private static void writeLogQueue() {
        String log;
        while (sAllowCollectEvaData || !LOG_QUEUE.isEmpty()) {
            try {
                log = LOG_QUEUE.take();
                // Each line is flushed at once, so the file stays current while the stream runs.
                synchronized (WRITER_LOCK) {
                    writer.write(log);
                    writer.newLine();
                    writer.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.v(TAG, "Log thread interrupt", e);
                break;
            } catch (IOException e) {
                Log.e(TAG, "Log write error", e);
            }
        }
    }

    /**
     * Builds the log file under StatisticsHelper's directory. A trailing slash is stripped first,
     * so "/x/logs/" becomes "/x/logs". If the directory can't be created, neither the writer nor
     * the logger thread is set up.
     */
    private static void createEvaDataFile() {
        String logPath = StatisticsHelper.getFilePath();
        if (logPath.endsWith("/")) {
            logPath = logPath.substring(0, logPath.length() - 1);
        }
        File file = new File(logPath);
        boolean result = true;
        if (!file.exists()) {
            result = file.mkdirs();
        }
        if (result) {
            file = new File(file, "/evaData.log");
            evaDataLogFile = file.getAbsolutePath();
            StatisticsHelper.setEvaDataLogPath(evaDataLogFile);
            try {
                // Append is false, so each session truncates the previous evaData.log.
                writer = new BufferedWriter(new FileWriter(file, false));
            } catch (Exception e) {
                SWLog.e(TAG, "create evaData log file failed");
                // Without a writer nothing is collected and no logger thread starts.
                sAllowCollectEvaData = false;
                return;
            }
            // The thread starts only after the writer exists, because writeLogQueue uses the
            // writer without a null check.
            logThread = new Thread(FullLinkVideoQualityUtil::writeLogQueue, "EvaLoggerThread");
            logThread.start();
        }
    }

    /**
     * Clears the flag first, so appendData() stops accepting records before teardown. Any buffered
     * instant-mode records are discarded, not uploaded.
     */
    public static void destroy() {
        sAllowCollectEvaData = false;
        WebrtcCoreCallback.onVideoEvaDataCallback = null;
        evaData = null;
        if (logThread != null) {
            logThread.interrupt();
        }
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Close writer error", e);
        }
        if (mManagerHandler != null) {
            // Removing all pending messages breaks the self-rescheduling report loop; quitSafely()
            // below then lets the looper finish messages that are already due.
            mManagerHandler.removeCallbacksAndMessages(null);
            mManagerHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }

    /**
     * Runs on the report handler thread. It skips silently when nothing has been buffered or no
     * URL is set. Otherwise it posts {padCode, evaData, fileName, dataTime} with reportToken as
     * the Authorization header, and passes 3000 to HttpUtils.request.
     */
    public static void reportEvaData() {
        if (evaData == null || TextUtils.isEmpty(reportUrl)) {
            BLog.d(TAG, "start evaData:" + evaData + " reportUrl:" + reportUrl);
            return;
        }
        List tempCurrentData;
        synchronized (DATA_LOCK) {
            // Copies and nulls under the lock, so appends go to a fresh list and records added
            // after the swap wait for the next cycle. destroy() may have nulled it meanwhile.
            tempCurrentData = evaData == null ? new ArrayList() : new ArrayList(evaData);
            evaData = null;
        }
        // No request is made for a cycle in which no records arrived.
        if (tempCurrentData.isEmpty()) {
            return;
        }

        Map<String, Object> evaResult = new HashMap<>();
        evaResult.put("padCode", reportPadCode);
        evaResult.put("evaData", tempCurrentData);
        evaResult.put("fileName", reportFilename);
        evaResult.put("dataTime", String.valueOf(System.currentTimeMillis()));

        // Building the JSONObject from the map turns the list of records into a JSON array.
        JSONObject evaJson = new JSONObject(evaResult);
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", reportToken);
        BLog.d(TAG, "reportEvaData: " + evaJson);
        HttpUtils.request(header, reportUrl, evaJson.toString(), 3000
        , FullLinkVideoQualityUtil::logResponse
        );
    }

    /**
     * Only stores the values; start() is what validates them for instant mode.
     */
    public static void setReportInfo(String url, String token, int gap, String filename) {
        reportUrl = url;
        reportToken = token;
        reportGap = gap;
        reportFilename = filename;
    }

    // 开启视频质量上报
    public static void start(String padCode, boolean report, boolean instantReport) {
        BLog.d(TAG, "start report:" + report + " padCode:" + padCode + " reportToken:" + reportToken + " reportFilename:" + reportFilename + " reportGap:" + reportGap);
        if (!report || TextUtils.isEmpty(padCode)) {
            return;
        }
        if (instantReport) {
            if (TextUtils.isEmpty(reportToken) || TextUtils.isEmpty(reportFilename) || reportGap <= 0) {
                return;
            }
        }
        FullLinkVideoQualityUtil.instantReport = instantReport;
        reportPadCode = padCode;
        evaData = null;
        sAllowCollectEvaData = true;
        // All four capture, decode, play and render callbacks feed the same appendData() path.
        WebrtcCoreCallback.onVideoEvaDataCallback = new WebrtcCoreCallback.OnVideoEvaDataCallback() {
            public void onVideoCaptureInfo(String info) {
                appendData(info);
            }

            public void onVideoDecodeInfo(String info) {
                appendData(info);
            }

            public void onVideoPlayInfo(String info) {
                appendData(info);
            }

            public void onVideoRenderInfo(String info) {
                appendData(info);
            }
        };
        if (instantReport) {
            mHandlerThread = new HandlerThread("WebrtcVideoQuality");
            mHandlerThread.start();
            mManagerHandler = new FullLinkVideoQualityManagerHandler(mHandlerThread.getLooper());
            // The first report fires one full gap after start, e.g. 5000 ms for reportGap 5.
            HandlerUtils.sendEmptyMessageDelayed(mManagerHandler, HANDLER_REPORT_VIDEO_QUALITY, reportGap * 1000L);
        } else {
            createEvaDataFile();
        }
    }
}
