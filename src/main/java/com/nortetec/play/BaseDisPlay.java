/*
 * The surface a player draws on. SWPlayer calls attach with display mode 2 and its player id, then
 * init with the decode type, and detach with the same id on stop; a false attach keeps that player
 * from starting at all.
 */
package com.nortetec.play;

import android.view.Surface;

import com.baidu.armvm.videorender.TcpVideoRender;

/**
 * A surface that a player attaches to and renders the cloud phone's video on.
 */
public interface BaseDisPlay {
    boolean isVideoSizeChanged(int width, int height);

    void resetVideoSize(int width, int height);

    Surface getSurface();

    boolean attach(int decodeType, int playerId);

    boolean detach(int playerId);

    void init(int decodeType, int hardRenderType);

    long getRef();

    void setKeyEventHandler(SWKeyEvent event);

    void pauseOrResume(boolean isPause);

    void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationChangedListener listener);

    void removeFirstFrameTimeout();

    void release(boolean needDetachSWPlayerView);

    void setSurfaceView(TcpVideoRender surfaceView);
}
