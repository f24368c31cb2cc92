/*
 * Stand-in for the SDK's video view (stubs/java): a plain SurfaceView kept to the video's aspect
 * ratio that forwards touches to the callback. It draws no video.
 */
package com.baidu.armvm.videorender;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;

public class TcpVideoRender extends SurfaceView {
    HardRender.Callback callback;
    private ARender renderer;

    public TcpVideoRender(Context context) {
        super(context);
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    public void setHardRender(int hardRenderType) {
        if (renderer == null) {
            renderer = new HardRender(this);
        }
    }

    public ARender getRenderer() {
        return renderer;
    }

    public void setCallback(HardRender.Callback callback) {
        this.callback = callback;
    }

    public void setOrientation(int orientation) {
        requestLayout();
    }

    public void release() {
        callback = null;
        renderer = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return callback != null && callback.onTouchEvent(event, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (callback != null && callback.getVideoWidth() > 0 && callback.getVideoHeight() > 0) {
            // fit the video inside the space given, keeping its aspect ratio
            long videoWidth = callback.getVideoWidth(), videoHeight = callback.getVideoHeight();
            if (width * videoHeight > height * videoWidth) {
                width = (int) (height * videoWidth / videoHeight);
            } else {
                height = (int) (width * videoHeight / videoWidth);
            }
        }
        setMeasuredDimension(width, height);
    }
}
