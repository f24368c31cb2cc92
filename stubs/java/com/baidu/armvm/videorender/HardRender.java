/*
 * Stand-in for the SDK's hardware video renderer (stubs/java). It draws no video: for each frame
 * that the engine renders it lays the view out again when the video size changed and hands the
 * frame's data to the callback, on the view's thread.
 */
package com.baidu.armvm.videorender;

import android.view.MotionEvent;

public class HardRender extends ARender {
    private final TcpVideoRender view;

    public interface Callback {
        boolean onTouchEvent(MotionEvent event, boolean isTransformToSWKeyEvent);

        boolean isVideoChanged();

        int getVideoWidth();

        int getVideoHeight();

        void collectVideoRenderer(String ngToken);
    }

    HardRender(TcpVideoRender view) {
        this.view = view;
    }

    public void renderFrame(String frameInfo) {
        view.post(() -> {
            Callback callback = view.callback;
            if (callback != null) {
                if (callback.isVideoChanged()) {
                    view.requestLayout();
                }
                callback.collectVideoRenderer(frameInfo);
            }
        });
    }
}
