/*
 * Carries a session's traffic between the app and the cloud phone. SWPlayer sets engine when a
 * player starts and clears it on stop, so touches and AV data sent in between starts are dropped;
 * PlaySdkManager sets statisticalInfo per session. The engine posts events to mEventHandler on the
 * main looper, which starts the AV capture on request and passes disconnects to the listener;
 * release drops pending events and stops the capture.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.armvm.av.AVCapture;
import com.baidu.armvm.mciwebrtc.StreamEngine;
import com.baidu.armvm.state.CommonStates;
import com.baidu.armvm.tracking.StatisticalInfo;
import com.baidu.armvm.tracking.TrackingUtils;

/**
 * The session's link to the cloud phone: input and captured AV data go out through the current
 * engine, and the engine's events come back through EventHandler on the main thread.
 */
public class SWDataSource implements SWKeyEvent {
    final Context context;
    final CommonStates commonStates;
    final EventHandler mEventHandler = new EventHandler(this);
    volatile SWDataSourceListener mListener;
    /**
     * Set and cleared by SWPlayer; volatile so the sending threads see the current engine.
     */
    volatile StreamEngine engine;
    volatile StatisticalInfo statisticalInfo;
    /**
     * The running capture; at most one per session.
     */
    private volatile AVCapture capture;

    SWDataSource(Context context, CommonStates commonStates, SWDataSourceListener listener) {
        this.context = context;
        this.commonStates = commonStates;
        this.mListener = listener;
    }

    @Override
    public void sendTouchEvent(int action, int pointerId, int x, int y) {
        // Read once into a local, so a clear by SWPlayer.stop between the check and the send can't
        // leave it null.
        StreamEngine engine = this.engine;
        if (engine != null) {
            engine.sendTouch(action, pointerId, x, y);
        }
    }

    /**
     * Video goes out as sendAV(true, ...), audio below as sendAV(false, ...); both are dropped
     * while no engine runs.
     */
    void sendVideo(int headType, byte[] bytes) {
        StreamEngine engine = this.engine;
        if (engine != null) {
            engine.sendAV(true, headType, bytes);
        }
    }

    void sendAudio(int headType, byte[] bytes) {
        StreamEngine engine = this.engine;
        if (engine != null) {
            engine.sendAV(false, headType, bytes);
        }
    }

    void collectVideoRenderer() {
        // Null until PlaySdkManager.start sets the session's statistics; frames rendered before
        // then are not counted.
        StatisticalInfo info = statisticalInfo;
        if (info != null) {
            info.addRenderedFrame();
        }
    }

    void release() {
        // Drops every queued event, including a pending disconnect, so a stopped session calls no
        // listener from the queue.
        mEventHandler.removeCallbacksAndMessages(null);
        AVCapture capture = this.capture;
        // Cleared before stopping, so a camera request handled later starts a new capture.
        this.capture = null;
        if (capture != null) {
            capture.stop();
        }
    }

    static class EventHandler extends Handler {
        final SWDataSource mDataSource;
        int sErrNum;
        boolean isCallBackCameraSuccess;

        EventHandler(SWDataSource dataSource) {
            // Main looper: the listener and the capture get events on the main thread whatever
            // thread the engine posts from.
            super(Looper.getMainLooper());
            mDataSource = dataSource;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case StreamEngine.EVENT_CAMERA_REQUEST:
                    // One capture runs a session; a request while it runs is ignored, and one that
                    // lacked a permission is tried again on the next request.
                    if (mDataSource.capture == null) {
                        AVCapture capture = new AVCapture(mDataSource.context, new SWDataSourceEventCallback(this));
                        if (capture.start()) {
                            mDataSource.capture = capture;
                        }
                    }
                    break;
                case StreamEngine.EVENT_DISCONNECTED:
                    // arg1 carries the code; ERR_CONNECT 196609 gives isServerErr false, while a
                    // code such as 0x20001 gives true.
                    mDataSource.commonStates.setErrCode(msg.arg1);
                    if (mDataSource.mListener != null) {
                        mDataSource.mListener.onDisconnected(TrackingUtils.isServerErrCode(msg.arg1), msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
