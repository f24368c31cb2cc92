/*
 * Drives one cloud phone session at a time on a TcpVideoRender. start fills a fresh tracking
 * record and starts an SWPlayer; stop, release and reconnect only queue messages 25, 26 and 21 on
 * the manager's HandlerThread, and SWPlayer queues 27 when the first frame is late. startPlayer
 * and stopPlayer swap mSwPlayer under lockPlayer, while restartStreamingProtocol and
 * mChangeVideoDecodeType carry the protocol and decode type the next player starts with.
 * internalStop reports sdkTrackingData and then nulls it, so a second stop reports nothing.
 */
package com.nortetec.play;

import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.View;

import com.baidu.armvm.log.SWLog;
import com.baidu.armvm.state.CommonStates;
import com.baidu.armvm.tracking.BaseInfo;
import com.baidu.armvm.tracking.DecodeChangeInfo;
import com.baidu.armvm.tracking.ErrorCodeInfo;
import com.baidu.armvm.tracking.SdkTrackingData;
import com.baidu.armvm.tracking.TrackingUtils;
import com.baidu.armvm.mciwebrtc.StreamEngine;
import com.baidu.armvm.videorender.TcpVideoRender;
import com.nortetec.base.InternalListener;
import com.nortetec.base.check265.CheckH265;
import com.nortetec.base.uplog.StatisticsHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * Plays a cloud phone on a TcpVideoRender: one session from start to stop, reconnecting and
 * falling back through the control modes as PlaySdkInternalListener decides. Stop, release,
 * network test and reconnect run in order on the manager's own thread.
 */
public class PlaySdkManager {
    /**
     * With 3, needReconnect passes while the count reads 0, 1 and 2, so three reconnects; the
     * fourth fails until reset196612ReconnectInfo.
     */
    private static final int MAX_196612_RECONNECT = 3;
    /**
     * Connect timeout of the TCP test, so testNetState blocks the manager's thread for about this
     * long at most.
     */
    private static final int NET_TEST_TIMEOUT_MS = 3000;

    /**
     * Guards the swap of mSwPlayer in startPlayer and stopPlayer, so a start and a stop never run
     * across each other.
     */
    final Object lockPlayer = new Object();
    final CommonStates commonStates = new CommonStates();
    final HardDisplay mDisplay = new HardDisplay();
    final PlaySdkManagerHandler mManagerHandler;
    final InternalListener mInternalListener;
    final SWDataSource mDataSource;
    final View mSdkView;
    volatile SWDataSourceListener mSWDataSourceListener;
    volatile SWPlayInfo mSWPlayInfo;
    volatile SWPlayer mSwPlayer;
    volatile SdkTrackingData sdkTrackingData;
    volatile BaseInfo baseInfo;
    /**
     * Protocol that the next startPlayer writes into the play info; start sets it from the play
     * info.
     */
    volatile int restartStreamingProtocol;
    volatile int mApiLevel, mOriginalApiLevel;
    volatile int mHandlerNoSupportStreamNum;
    /**
     * Decode type the next player starts with: 10 when CheckH265 found an HEVC decoder, else 2.
     */
    volatile int mChangeVideoDecodeType;
    /**
     * Reported as the cloud encode type when the session stops.
     */
    volatile int mVideoDecodeType;
    /**
     * Touched only by needReconnect and reset196612ReconnectInfo.
     */
    private int m196612ReconnectNum;
    /**
     * Decode type the running player started with; startPlayer compares it with
     * mChangeVideoDecodeType to record a change.
     */
    private int mStartedDecodeType;

    /**
     * Each manager starts its own HandlerThread; StatisticsHelper gets the view's context here so
     * the log folder is known before any report, and the display sends its touches to mDataSource.
     */
    public PlaySdkManager(TcpVideoRender view, SWDataSourceListener listener) {
        mSdkView = view;
        mSWDataSourceListener = listener;
        StatisticsHelper.init(view.getContext());
        HandlerThread thread = new HandlerThread("PlaySdkManager");
        thread.start();
        mManagerHandler = new PlaySdkManagerHandler(this, thread.getLooper());
        mInternalListener = new PlaySdkInternalListener(this);
        mDataSource = new SWDataSource(view.getContext(), commonStates, listener);
        mDisplay.setSurfaceView(view);
        mDisplay.setKeyEventHandler(mDataSource);
    }

    /**
     * Starts a session: the decode type asked for follows CheckH265, and video quality collection
     * follows the play info's flags.
     */
    public void start(SWPlayInfo playInfo) {
        mSWPlayInfo = playInfo;
        mApiLevel = mOriginalApiLevel = playInfo.apiLevel;
        restartStreamingProtocol = playInfo.streamingProtocol;
        // isSupportH265 stays false until checkSupportH265 has run, so without that check the
        // session asks for type 2.
        mChangeVideoDecodeType = CheckH265.isSupportH265 ? 10 : 2;
        // Equal at start, so the first startPlayer records no decode change.
        mStartedDecodeType = mChangeVideoDecodeType;
        mHandlerNoSupportStreamNum = 0;
        reset196612ReconnectInfo();
        // A fresh record per session; mDataSource counts rendered frames into its StatisticalInfo
        // from here on.
        sdkTrackingData = new SdkTrackingData();
        baseInfo = sdkTrackingData.getBaseInfo();
        mDataSource.statisticalInfo = sdkTrackingData.getStatisticalInfo();
        baseInfo.setSessionId(UUID.randomUUID().toString());
        baseInfo.setPadCode(playInfo.padCode);
        baseInfo.setPackageName(mSdkView.getContext().getPackageName());
        baseInfo.setStartPlayTime(System.currentTimeMillis());
        baseInfo.setStartPlayElapsedRealtime(SystemClock.elapsedRealtime());
        commonStates.setEvaData(playInfo.evaData);
        commonStates.setEvaDataInstant(playInfo.evaDataInstant);
        FullLinkVideoQualityUtil.start(playInfo.padCode, playInfo.evaData, playInfo.evaDataInstant);
        startPlayer();
    }

    public void stop() {
        // Only queues message 25 and returns before the session has ended; messages queued
        // earlier, such as a reconnect, run first.
        mManagerHandler.sendEmptyMessage(25);
    }

    public void release() {
        // Queued after any stop called before it, so stop then release runs in that order on the
        // manager's thread.
        mManagerHandler.sendEmptyMessage(26);
    }

    boolean needReconnect(int errCode) {
        // Short-circuit order matters: the count only grows when the code is ERR_STREAM_LOST and
        // the session is reconnectable, and the post-increment compares the count from before this
        // call.
        return errCode == Util.ERR_STREAM_LOST && commonStates.isReconnectable()
                && m196612ReconnectNum++ < MAX_196612_RECONNECT;
    }

    void reset196612ReconnectInfo() {
        m196612ReconnectNum = 0;
    }

    void reConnect() {
        mManagerHandler.sendEmptyMessage(21);
    }

    void removeNetTest() {
        // Drops a queued network test; a test already running goes on.
        mManagerHandler.removeMessages(27);
    }

    private boolean startPlayer() {
        synchronized (lockPlayer) {
            // The engine reads the protocol from the play info, so a fallback chosen into
            // restartStreamingProtocol takes effect here.
            mSWPlayInfo.streamingProtocol = restartStreamingProtocol;
            // Example: started with 10, later set to 2: one DecodeChangeInfo(10, 2) is stored and
            // mStartedDecodeType becomes 2, so later restarts with 2 record nothing.
            if (mChangeVideoDecodeType != mStartedDecodeType) {
                baseInfo.setDecodeChangeInfo(new DecodeChangeInfo(mStartedDecodeType, mChangeVideoDecodeType));
                mStartedDecodeType = mChangeVideoDecodeType;
            }
            baseInfo.setStreamingProtocol(String.valueOf(restartStreamingProtocol));
            baseInfo.setSdkDecodeType(String.valueOf(mChangeVideoDecodeType));
            // A new player, and so a new id, for every start and reconnect.
            mSwPlayer = new SWPlayer(this);
            // false when the display refused the attach.
            return mSwPlayer.start(mSWPlayInfo, mChangeVideoDecodeType, mApiLevel);
        }
    }

    private void stopPlayer() {
        synchronized (lockPlayer) {
            // Null after a stop, so a repeated stop does nothing.
            if (mSwPlayer != null) {
                mSwPlayer.stop();
                mSwPlayer = null;
            }
        }
    }

    void internalReconnectStart() {
        // A session that was stopped meanwhile is not reconnected.
        if (mSwPlayer == null) {
            return;
        }
        // Marks a reconnect as under way; internalReconnectStop sets it back to -1.
        commonStates.setReConnecttingTime(System.currentTimeMillis());
        // The old player stops and detaches before the new one attaches.
        stopPlayer();
        // Message 20 carries the Boolean result of the new start back through the manager's
        // thread.
        mManagerHandler.obtainMessage(20, startPlayer()).sendToTarget();
    }

    void internalReconnectStop(boolean isSuccess) {
        commonStates.setReConnecttingTime(-1);
        SWLog.i("reconnect " + (isSuccess ? "started" : "failed") + ", protocol: " + restartStreamingProtocol
                + ", decode type: " + mChangeVideoDecodeType);
    }

    /**
     * Runs when no first frame came in time: a TCP connect to the control address, its result and
     * time kept in BaseInfo. An unreachable address is an error like any other.
     */
    void testNetState() {
        // Read once, so the test and its log use the same address even if start runs meanwhile.
        SWPlayInfo playInfo = mSWPlayInfo;
        long start = SystemClock.elapsedRealtime();
        boolean reachable;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(playInfo.controlIp, playInfo.controlPort), NET_TEST_TIMEOUT_MS);
            reachable = true;
        } catch (Exception e) {
            reachable = false;
        }
        SWLog.i("net test " + playInfo.controlIp + ":" + playInfo.controlPort + " reachable: " + reachable);
        // 0 means the connect succeeded, 1 that it failed.
        baseInfo.setTcpLinkConnectResult(reachable ? 0 : 1);
        // Includes the time spent failing, up to the 3000 ms timeout.
        baseInfo.setTcpConnectTime(SystemClock.elapsedRealtime() - start);
        // Only when the listener asks for a disconnect does the main-thread handler get
        // EVENT_DISCONNECTED with ERR_CONNECT in arg1, which isServerErrCode counts as the SDK's.
        if (!reachable && mInternalListener.errCodeNotify(Util.ERR_CONNECT)) {
            mDataSource.mEventHandler.obtainMessage(StreamEngine.EVENT_DISCONNECTED, Util.ERR_CONNECT, 0).sendToTarget();
        }
    }

    /**
     * Ends the session and reports its tracking data, with the control address on its last error.
     */
    void internalStop() {
        // Stopping the player first removes its first-frame timeout, and removeNetTest then drops
        // a test already queued, so no network test runs on a finished session.
        stopPlayer();
        removeNetTest();
        // Drops pending engine events and stops the AV capture.
        mDataSource.release();
        FullLinkVideoQualityUtil.destroy();
        // Null before any start or after a previous stop; then there is nothing to report.
        if (sdkTrackingData == null) {
            return;
        }
        baseInfo.setStopPlayTime(System.currentTimeMillis());
        baseInfo.setStopPlayElapsedRealtime(SystemClock.elapsedRealtime());
        baseInfo.setCloudEncodeType(mVideoDecodeType);
        baseInfo.setLogFile(StatisticsHelper.getEvaDataLogPath());
        // Present only when handlerErrCode recorded an error; it gets this session's control
        // address.
        ErrorCodeInfo errorCodeInfo = sdkTrackingData.getErrorCodeInfo();
        if (errorCodeInfo != null) {
            errorCodeInfo.setControlIp(mSWPlayInfo.controlIp);
            errorCodeInfo.setControlPort(mSWPlayInfo.controlPort);
        }
        // The posted task keeps its own reference to the record, so nulling the field below
        // doesn't lose it.
        TrackingUtils.report(sdkTrackingData);
        sdkTrackingData = null;
    }

    void internalRelease() {
        // Cleared so the app gets no more callbacks after release.
        mSWDataSourceListener = null;
        mDataSource.mListener = null;
        mDisplay.release(true);
        // quitSafely still runs messages already due, so a stop queued just before still ends the
        // session.
        mManagerHandler.getLooper().quitSafely();
    }
}
