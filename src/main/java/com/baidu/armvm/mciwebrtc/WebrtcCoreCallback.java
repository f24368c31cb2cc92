/*
 * Holds one static listener for the engine's video capture, decode, play and render records.
 */
package com.baidu.armvm.mciwebrtc;

/**
 * Where the streaming engine hands its video quality records, as JSON text.
 */
public class WebrtcCoreCallback {

    /**
     * volatile, so a listener set on one thread is seen by the engine's thread; null means none is
     * set.
     */
    public static volatile OnVideoEvaDataCallback onVideoEvaDataCallback;

    public interface OnVideoEvaDataCallback {
        void onVideoCaptureInfo(String info);

        void onVideoDecodeInfo(String info);

        void onVideoPlayInfo(String info);

        void onVideoRenderInfo(String info);
    }
}
