/*
 * Reacts to streaming-core events for a PlaySdkManager, mostly by changing its reconnect state in
 * place and calling reConnect(). Errors pass through three tiers. Codes accepted by needReconnect
 * are retried 500 ms later through message 28 on the manager handler. Network errors switch to the
 * next control mode when ControlRuleUtil offers one. Anything else returns true, meaning a normal
 * disconnect. Unsupported streams are retried twice before code 65520 is raised, and the first
 * rendered frame resets these counters and records timing.
 */
package com.nortetec.play;

import android.os.SystemClock;

import com.baidu.armvm.log.SWLog;
import com.baidu.armvm.tracking.TrackingUtils;
import com.baidu.armvm.util.HandlerUtils;
import com.nortetec.base.InternalListener;

class PlaySdkInternalListener implements InternalListener {

    final PlaySdkManager playSdkManager;

    public PlaySdkInternalListener(PlaySdkManager playSdkManager) {
        this.playSdkManager = playSdkManager;
    }

    @Override
    public boolean errCodeNotify(int errCode) {

        // Every error is tracked before any branch is chosen.
        TrackingUtils.handlerErrCode(playSdkManager.sdkTrackingData, errCode);
        if (playSdkManager.needReconnect(errCode)) {
            // 需要重连则不走正常的disconnect
            synchronized (playSdkManager.lockPlayer) {
                if (playSdkManager.mSwPlayer != null) {
                    // Cancels the current player's first-frame timeout before the delayed
                    // reconnect.
                    playSdkManager.mSwPlayer.removeFirstFrameTimeout();
                }
            }
            // Message 28 is handled by PlaySdkManagerHandler, which calls reConnect().
            HandlerUtils.sendEmptyMessageDelayed(playSdkManager.mManagerHandler, 28, 500);
            return false;
        }
        if (Util.checkIsNetworkError(errCode)) {
            int nextMode = ControlRuleUtil.getNextControlMode(playSdkManager.mSWPlayInfo);
            SWLog.i("getNextControlMode: " + nextMode);
            // -1 means no further control mode is available, so the error falls through to a
            // normal disconnect.
            if (nextMode != -1) {
                playSdkManager.restartStreamingProtocol = nextMode;
                // For modes other than 3, 5 and 6, the API level is restored to its original
                // value; those three keep the current mApiLevel.
                if (nextMode != 3 && nextMode != 5 && nextMode != 6) {
                    playSdkManager.mApiLevel = playSdkManager.mOriginalApiLevel;
                }
                playSdkManager.reConnect();
                return false;
            }
        }
        // Fallthrough case: cancel the timeout and report true, so the caller disconnects
        // normally.
        synchronized (playSdkManager.lockPlayer) {
            if (playSdkManager.mSwPlayer != null) {
                playSdkManager.mSwPlayer.removeFirstFrameTimeout();
            }
        }
        return true;
    }

    @Override
    public void noSupportVideoStream(String ngToken) {
        // ngToken is unused. The first two calls force decode type 2 and reconnect; the third and
        // later calls stop retrying and report 65520 to both listeners.
        playSdkManager.mHandlerNoSupportStreamNum++;
        SWLog.i("need reconnect for not support video Stream， num： " + playSdkManager.mHandlerNoSupportStreamNum);
        playSdkManager.mChangeVideoDecodeType = 2;
        if (playSdkManager.mHandlerNoSupportStreamNum >= 3) {
            if (playSdkManager.mInternalListener != null) {
                playSdkManager.mInternalListener.errCodeNotify(65520);
            }
            if (playSdkManager.mSWDataSourceListener != null) {
                playSdkManager.mSWDataSourceListener.onDisconnected(false, 65520);
            }
        } else {
            playSdkManager.reConnect();
        }
    }

    @Override
    public void onFirstFrameRendered(String ngToken, String reportToken, boolean isVideoSizeChanged) {
        playSdkManager.removeNetTest();
        playSdkManager.reset196612ReconnectInfo();
        // A rendered frame proves the stream works, so the unsupported-stream retry count starts
        // over.
        playSdkManager.mHandlerNoSupportStreamNum = 0;
        synchronized (playSdkManager.lockPlayer) {
            if (playSdkManager.mSwPlayer != null) {
                playSdkManager.mSwPlayer.removeFirstFrameTimeout();
                SWLog.i("id:" + playSdkManager.mSwPlayer.getId() + " first frame notify， num： " + playSdkManager.mHandlerNoSupportStreamNum);
            } else {
                SWLog.i("first frame notify， num： " + playSdkManager.mHandlerNoSupportStreamNum);
            }
        }

        // A frame caused by a video size change keeps the original first-frame timestamps and
        // resolution.
        if (isVideoSizeChanged) {
            return;
        }

        if (playSdkManager.baseInfo != null) {
            long currentTimeMillis = System.currentTimeMillis();
            playSdkManager.baseInfo.setFirstFrameReceiveTime(currentTimeMillis);
            // Both wall-clock and monotonic times are stored for the same first frame.
            playSdkManager.baseInfo.setFirstFrameElapsedRealtime(SystemClock.elapsedRealtime());
            if (playSdkManager.mSdkView != null) {
                // Stored as "widthxheight", e.g. "1080x2340".
                playSdkManager.baseInfo.setSurfaceResolution(playSdkManager.mSdkView.getWidth() + "x" + playSdkManager.mSdkView.getHeight());
            }
        }

    }

    @Override
    public void protocolModeChangeNotify(String from, String to) {
        if (playSdkManager.mSWPlayInfo != null) {
            if ("p2p".equals(playSdkManager.mSWPlayInfo.getWebrtcMode())) {
                playSdkManager.restartStreamingProtocol = 4;
            } else if ("webrtc-quic".equals(playSdkManager.mSWPlayInfo.getWebrtcMode())) {
                playSdkManager.restartStreamingProtocol = 5;
            } else {
                playSdkManager.restartStreamingProtocol = 1;
            }
        } else {
            playSdkManager.restartStreamingProtocol = 1;
        }
        playSdkManager.mApiLevel = playSdkManager.mOriginalApiLevel;
        playSdkManager.reConnect();
    }

    @Override
    public void videoDecodeTypeNotify(String mimeType) {
        int decodeType;
        try {
            if (playSdkManager.mSWDataSourceListener != null) {
                // HEVC maps to decode type 10 and every other MIME type to 2. mVideoDecodeType is
                // updated only when a data source listener is set.
                if ("video/hevc".equals(mimeType)) {
                    decodeType = 10;
                } else {
                    decodeType = 2;
                }
                playSdkManager.mVideoDecodeType = decodeType;
                playSdkManager.mSWDataSourceListener.onDecodeVideoType(decodeType);
            }
        } catch (Exception e) {
            SWLog.ex("PlaySdkManager", e);
        }
    }
}
