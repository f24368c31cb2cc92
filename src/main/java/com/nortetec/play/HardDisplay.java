/*
 * Display backend for hardware-decoded video drawn by a TcpVideoRender view. attach() and detach()
 * claim it for one player id at a time under a shared lock. setSurfaceView() installs a renderer
 * callback that routes touches through a HandlerEvent and forwards render-quality info. The
 * HandlerEvent is built in setKeyEventHandler(), and only if the view was set first. videoSize
 * holds the stream resolution that touches are mapped against, and several interface methods do
 * nothing here.
 */
package com.nortetec.play;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.Surface;

import com.baidu.armvm.log.SWLog;
import com.baidu.armvm.videorender.ARender;
import com.baidu.armvm.videorender.HardRender;
import com.baidu.armvm.videorender.TcpVideoRender;

public class HardDisplay implements BaseDisPlay {

    private static final String TAG = "HardDisplay";
    /**
     * Id of the attached player; 0 means the display is free.
     */
    private int mPlayerId = 0;
    /**
     * Empty array used only as a monitor; it is also shared with HandlerEvent.
     */
    private byte[] lock = new byte[0];

    public TcpVideoRender surfaceView;
    /**
     * Defaults to 720x1280 until a size is reported.
     */
    final Point videoSize = new Point(720, 1280);
    HandlerEvent mHandlerEvent;
    SWDataSource swDataSource;

    @Override
    public boolean isVideoSizeChanged(int width, int height) {
        if (!videoSize.equals(width, height)) {
            videoSize.set(width, height);
            return true;
        }
        return false;
    }

    @Override
    public void resetVideoSize(int width, int height) {
        videoSize.set(width, height);
    }

    @Override
    public Surface getSurface() {
        if (surfaceView != null) {
            return surfaceView.getSurface();
        }
        return null;
    }

    @Override
    public boolean attach(int decodeType, int playerId) {
        // Only decode type 2 can attach; every other type is refused with a log.
        if (decodeType != 2) {
            SWLog.e(TAG,"id:" + playerId + ", attach, not support this decode type:" + decodeType);
            return false;
        }
        synchronized (lock) {
            // A second attach fails, whatever its id, until the owning player detaches.
            if (mPlayerId != 0) {
                return false;
            }
            mPlayerId = playerId;
        }
        return true;
    }

    @Override
    public boolean detach(int playerId) {
        synchronized (lock) {
            // Only the id that attached can release the display.
            if (mPlayerId != playerId) {
                return false;
            }
            mPlayerId = 0;
        }
        return true;
    }

    @Override
    public void init(int decodeType, int hardRenderType) {
        // decodeType is ignored, and the render type is applied only when a view is already set.
        if (surfaceView != null) {
            surfaceView.setHardRender(hardRenderType);
        }
    }

    @Override
    public long getRef() {
        return 0;
    }

    @Override
    public void setKeyEventHandler(SWKeyEvent event) {
        synchronized (lock) {
            // Only SWDataSource events are kept; any other handler is ignored.
            if (event instanceof SWDataSource) {
                swDataSource = (SWDataSource) event;

                if (surfaceView != null) {
                    // A HandlerEvent is created only if the view already exists; otherwise touches
                    // are never routed.
                    mHandlerEvent = new HandlerEvent(swDataSource, lock, event, surfaceView);
                }
            }
        }
    }

    public HardRender getRenderer() {
        if (surfaceView != null) {
            ARender renderer = surfaceView.getRenderer();
            // Returns null when the view uses some other ARender implementation.
            if (renderer != null && renderer instanceof HardRender) {
                return (HardRender) renderer;
            }
        }

        return null;
    }

    @Override
    public void pauseOrResume(boolean isPause) {

    }

    public void setOrientation(int orientation) {
        if (surfaceView != null) {
            surfaceView.setOrientation(orientation);
        }
    }

    @Override
    public void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationChangedListener listener) {

    }

    @Override
    public void removeFirstFrameTimeout() {

    }

    @Override
    public void release(boolean needDetachSWPlayerView) {
        // The event handler is released before the view. Afterwards getSurface() and getRenderer()
        // return null.
        if (mHandlerEvent != null) {
            mHandlerEvent.release();
            mHandlerEvent = null;
        }
        if (surfaceView != null) {
            surfaceView.release();
            surfaceView = null;
        }
    }

    @Override
    public void setSurfaceView(TcpVideoRender surfaceView) {
        this.surfaceView = surfaceView;
        if (this.surfaceView != null) {
            this.surfaceView.setCallback(new HardRender.Callback() {
                @Override
                public boolean onTouchEvent(MotionEvent event, boolean isTransformToSWKeyEvent) {
                    // Touches are forwarded only while the data source has control events enabled
                    // and a HandlerEvent exists; otherwise the callback reports false.
                    if (swDataSource != null
                            && swDataSource.commonStates != null
                            && swDataSource.commonStates.isEnableControlEvent()) {
                        if (mHandlerEvent != null) {
                            return mHandlerEvent.handlerTouchEvent(event, videoSize, isTransformToSWKeyEvent);
                        }
                    }
                    return false;
                }

                @Override
                public boolean isVideoChanged() {
                    // The video size queries come from Util, not from this display's videoSize.
                    return Util.isVideoChanged();
                }

                @Override
                public int getVideoWidth() {
                    return Util.getVideoWidth();
                }

                @Override
                public int getVideoHeight() {
                    return Util.getVideoHeight();
                }

                @Override
                public void collectVideoRenderer(String info) {
                    // Render info goes into the quality log only while collection is on, and the
                    // data source is notified in every case.
                    if (FullLinkVideoQualityUtil.sAllowCollectEvaData) {
                        FullLinkVideoQualityUtil.appendData(info);
                    }
                    if (swDataSource != null) {
                        swDataSource.collectVideoRenderer();
                    }
                }
            });
        }
    }
}
