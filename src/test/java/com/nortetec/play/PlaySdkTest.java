/*
 * Drives PlaySdkManager end to end against a local CloudServer phone under Robolectric. The test
 * class is itself the SWDataSourceListener, so each callback becomes a string in events that the
 * tests poll with waitFor. Each test builds a phone and an SWPlayInfo through play, starts the
 * manager and steers it through touches, codec changes, errors, camera requests or quality
 * reporting. It then reads the tracking and log files the SDK writes under
 * StatisticsHelper.getFilePath(). The last test checks SdkTrackingData and CommonStates directly,
 * without a session.
 */
package com.nortetec.play;

import static org.junit.Assert.*;

import android.media.MediaFormat;
import android.view.MotionEvent;

import com.baidu.armvm.state.CommonStates;
import com.baidu.armvm.tracking.BaseInfo;
import com.baidu.armvm.tracking.SdkTrackingData;
import com.baidu.armvm.tracking.TrackingUtils;
import com.baidu.armvm.videorender.TcpVideoRender;
import com.nortetec.base.check265.CheckH265;
import com.nortetec.base.uplog.StatisticsHelper;
import com.vallenix.cloudphone.TestBase;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import server.CloudServer;

public class PlaySdkTest extends TestBase implements SWDataSourceListener {
    /**
     * Synchronized so that callback additions from whatever thread the SDK uses don't race with
     * waitFor's reads on the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * One view is shared by every manager a test creates, so later sessions render into the same
     * TcpVideoRender.
     */
    private final TcpVideoRender view = new TcpVideoRender(RuntimeEnvironment.getApplication());
    private PlaySdkManager manager;
    private SWPlayInfo info;

    /**
     * Each callback records its arguments as one space-separated string, so a server-side
     * disconnect with code 131074 becomes the exact text "disconnected true 131074" that the tests
     * wait for.
     */
    public void onDisconnected(boolean isServerErr, int errCode) { events.add("disconnected " + isServerErr + " " + errCode); }
    public void onDecodeVideoType(int decodeType) { events.add("decode " + decodeType); }
    public void onCameraOpen(boolean success) { events.add("camera " + success); }
    public void onRequestPermission(String permission) { events.add(permission); }

    /**
     * Registers phone p1, with token t1 and size 1080x1920, offering the given codec list, and
     * prepares a fresh manager and SWPlayInfo without starting them. Passing a token other than t1
     * gets the session refused, as the run with "wrong" shows.
     */
    private CloudServer.Phone play(String codecs, String token) throws Exception {
        CloudServer.Phone phone = server.addPhone("p1", "t1", "云手机1", "", 1080, 1920, codecs);
        manager = new PlaySdkManager(view, this);
        info = new SWPlayInfo("p1", token, "127.0.0.1", server.port());
        return phone;
    }

    /**
     * Reads a file from the statistics directory as UTF-8 text, or returns empty text when the
     * file is absent, so contains checks just fail until the file appears.
     */
    private String file(String name) throws Exception {
        File file = new File(StatisticsHelper.getFilePath(), name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Stopping writes the tracking report. The wait ends once tracking.log mentions p1, and the
     * whole trimmed file is then parsed as one JSON object, so the file must hold exactly one
     * report.
     */
    private JSONObject stopAndReport() throws Exception {
        manager.stop();
        waitFor(() -> { try { return file("tracking.log").contains("p1"); } catch (Exception e) { return false; } });
        return new JSONObject(file("tracking.log").trim());
    }

    @Test
    public void sessionPlaysRecordsFirstFrameForwardsTouchesAndReportsOnStop() throws Exception {
        CloudServer.Phone phone = play("hevc,avc", "t1");
        // Lays the view out at 540x960 before starting, so the recorded surface resolution and the
        // touch scaling use that size.
        view.layout(0, 0, 540, 960);
        manager.start(info);
        // With no HEVC decoder registered, the session reports decode type 2; the later run with
        // one registered reports 10.
        waitFor(() -> manager.baseInfo.getFirstFrameReceiveTime() > 0 && events.contains("decode 2"));
        assertEquals("540x960", manager.baseInfo.getSurfaceResolution());
        // A touch at (270, 240) on the 540x960 view reaches the 1080x1920 phone scaled by 2,
        // giving 540 and 480 in the last two fields.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 270, 240, 0));
        waitFor(() -> phone.inputs.contains("0 0 540 480"));
        // With control events disabled, the view refuses the touch, so dispatchTouchEvent returns
        // false.
        manager.commonStates.setEnableControlEvent(false);
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 270, 240, 0)));
        // The word boundary makes the regex match renderedFrames of exactly 0 or 1, so the wait
        // lasts until the statistics stop showing either value.
        waitFor(() -> !manager.sdkTrackingData.getStatisticalInfo().toString().matches(".*\"renderedFrames\":[01]\\b.*"));

        // A clean session: the report carries the pad code and a stop time and has no
        // errorCodeInfo section.
        JSONObject report = stopAndReport();
        assertEquals("p1", report.getJSONObject("baseInfo").getString("padCode"));
        assertTrue(report.getJSONObject("baseInfo").getLong("stopPlayTime") > 0);
        assertFalse(report.has("errorCodeInfo"));
        manager.release();

        ShadowMediaCodecList.reset(); // the app's start read the codec list already
        // Registers one decoder for video/hevc at 1920x1080 with a single color format, so that
        // CheckH265 sees HEVC support.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080)).setColorFormats(new int[]{21}).build()).build());
        assertTrue(CheckH265.checkSupportH265());
        // A fresh manager replaces the released one, and with HEVC now supported it reports decode
        // type 10.
        manager = new PlaySdkManager(view, this);
        manager.start(info);
        waitFor(() -> events.contains("decode 10"));
        manager.stop();
    }

    @Test
    public void errorsReconnectFallBackAndDisconnectAsTheListenerDecides() throws Exception {
        play("avc", "t1");
        manager.start(info);
        waitFor(() -> manager.mSwPlayer != null && events.contains("decode 2"));
        // The first three stream losses are handled internally: errCodeNotify returns false each
        // time.
        for (int i = 0; i < 3; i++) assertFalse(manager.mInternalListener.errCodeNotify(Util.ERR_STREAM_LOST));
        // The fourth loss also returns false but moves streaming to protocol 3.
        assertFalse(manager.mInternalListener.errCodeNotify(Util.ERR_STREAM_LOST));
        waitFor(() -> info.streamingProtocol == 3);
        // After that switch, another stream loss returns true.
        assertTrue(manager.mInternalListener.errCodeNotify(Util.ERR_STREAM_LOST));
        // Setting webrtcMode before the mode-change notice makes the manager move to protocol 5.
        info.webrtcMode = "webrtc-quic";
        manager.mInternalListener.protocolModeChangeNotify("tcp", "webrtc");
        waitFor(() -> info.streamingProtocol == 5);
        // The loss is reported as an SDK-side error that carries the control IP, unlike the server
        // error checked in trackingJsonAndStatesKeepTheirRules.
        JSONObject error = stopAndReport().getJSONObject("errorCodeInfo");
        assertEquals(Util.ERR_STREAM_LOST, error.getInt("errorCode"));
        assertTrue(error.getBoolean("sdkErrCode"));
        assertEquals("127.0.0.1", error.getString("controlIp"));

        // A phone offering only hevc, with no HEVC decoder registered, ends in a disconnect that
        // is not server-side, with code 65520.
        play("hevc", "t1");
        manager.start(info);
        waitFor(() -> events.contains("disconnected false 65520"));
        manager.stop();

        // A wrong token makes the phone refuse the session, which arrives as a server-side
        // disconnect.
        play("avc", "wrong");
        manager.start(info);
        waitFor(() -> events.contains("disconnected true 131074"));
        manager.stop();
        // stop clears mSwPlayer only after a while, so the test waits for that before delivering
        // the late loss, which must return false.
        waitFor(() -> manager.mSwPlayer == null);
        assertFalse(manager.mInternalListener.errCodeNotify(Util.ERR_STREAM_LOST)); // a late stream loss

        // A socket that accepts connections but never sends anything. The session only gets as far
        // as a recorded TCP connect result of 0 and is then stopped before any stream arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            manager = new PlaySdkManager(view, this);
            manager.start(new SWPlayInfo("p1", "t1", "127.0.0.1", silent.getLocalPort()));
            waitFor(() -> manager.baseInfo.getTcpLinkConnectResult() == 0);
            manager.stop();
        }
    }

    @Test
    public void cameraRequestAsksForPermissionsThenSendsFramesAndReportsErrorsOnce() throws Exception {
        CloudServer.Phone phone = play("avc", "t1");
        manager.start(info);
        // The first camera request finds CAMERA and RECORD_AUDIO missing and only passes them to
        // onRequestPermission.
        server.requestCamera("p1");
        waitFor(() -> events.contains("android.permission.CAMERA") && events.contains("android.permission.RECORD_AUDIO"));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        // After the grant, a second request opens the camera and microphone, and the phone counts
        // more than one video frame and more than one audio frame.
        server.requestCamera("p1");
        waitFor(() -> phone.videoFrames.get() > 1 && phone.audioFrames.get() > 1);
        // Exactly one camera true, because only the second request opened the camera.
        assertEquals(1, Collections.frequency(events, "camera true"));
        manager.stop();

        // A callback bound to the stopped manager's event handler gets two errors. Only the first
        // yields camera false and a line in errLog.txt, since the file ends with the first message
        // and not with "still no camera".
        SWDataSourceEventCallback callback = new SWDataSourceEventCallback(manager.mDataSource.mEventHandler);
        callback.onErr("no camera");
        callback.onErr("still no camera");
        assertEquals(1, Collections.frequency(events, "camera false"));
        assertTrue(file("errLog.txt").trim().endsWith(" 10009 SWDataSourcer-j no camera"));
    }

    @Test
    public void videoQualityUploadsInInstantModeWritesTheLogInFileModeAndStops() throws Exception {
        play("avc", "t1");
        // Points quality reports at the test server's /api/evaData with token report-token. With
        // evaDataInstant set, each report is posted right away and arrives as the token, a space
        // and the JSON.
        FullLinkVideoQualityUtil.setReportInfo(server.base() + "/api/evaData", "report-token", 1, "eva");
        info.evaData = info.evaDataInstant = true;
        manager.start(info);
        waitFor(() -> !server.reports.isEmpty());
        assertTrue(server.reports.get(0).startsWith("report-token {"));
        assertTrue(server.reports.get(0).contains("\"padCode\":\"p1\""));
        manager.stop();
        // Stopping turns collection off again, and the test waits for that before the next session
        // starts.
        waitFor(() -> !FullLinkVideoQualityUtil.sAllowCollectEvaData);

        info.evaDataInstant = false;
        File log = new File(StatisticsHelper.getFilePath(), "evaData.log");
        assertTrue(log.mkdirs()); // a log file that can't be opened
        // Swaps the default uncaught-exception handler for one that records crashes from any
        // thread, and restores it before the assertion that expects none.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> events.add("crash " + e));
        manager = new PlaySdkManager(view, this);
        manager.start(info);
        settle();
        manager.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertFalse(events.toString().contains("crash"));
        // Removing the directory lets the last part write the real evaData.log.
        assertTrue(log.delete());

        manager = new PlaySdkManager(view, this);
        manager.start(info);
        waitFor(() -> { try { return file("evaData.log").contains("downRate"); } catch (Exception e) { return false; } });
        // File mode prefixes each entry with two two-digit fields and a time with milliseconds
        // before the JSON object.
        assertTrue(file("evaData.log").matches("(?s)\\d\\d \\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\{.*"));
        manager.stop();
        waitFor(() -> !FullLinkVideoQualityUtil.sAllowCollectEvaData);
    }

    @Test
    public void trackingJsonAndStatesKeepTheirRules() throws Exception {
        SdkTrackingData data = new SdkTrackingData();
        BaseInfo base = data.getBaseInfo();
        // Free time is subtracted from the first play time, and the later setPlayTime(1000) is
        // ignored: 60000 - 5000 gives the expected 55000.
        base.setFreeTime(5000);
        base.setPlayTime(60000);
        base.setPlayTime(1000);
        base.setStartBitrate(800);
        JSONObject json = new JSONObject(data.toString());
        assertEquals(55000, json.getJSONObject("statisticalInfo").getLong("playTime"));
        // setStartBitrate appears in baseInfo under the key bitrate.
        assertEquals(800, json.getJSONObject("baseInfo").getInt("bitrate"));
        assertFalse(json.has("errorCodeInfo"));
        // Code 131074 is classed as a server error: serverErrCode is true, sdkErrCode is false and
        // there is no controlIp.
        TrackingUtils.handlerErrCode(data, 131074);
        JSONObject error = new JSONObject(data.toString()).getJSONObject("errorCodeInfo");
        assertTrue(error.getBoolean("serverErrCode") && !error.getBoolean("sdkErrCode") && !error.has("controlIp"));

        CommonStates states = new CommonStates();
        // Setting 65520 stamps errTime. Setting -1 afterwards changes the code but keeps that time
        // and leaves the error marked for reporting.
        states.setErrCode(65520);
        long errTime = states.getErrTime();
        states.setErrCode(-1);
        assertTrue(errTime > 0 && states.getErrTime() == errTime && states.isReportErrCode());
        assertEquals(-1, states.getErrCode());
    }
}
