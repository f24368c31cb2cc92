/*
 * Stand-in for the SDK's hardware video renderer (stubs/java). It draws no video: for each frame
 * that the engine renders it lays the view out again when the video size changed and hands the
 * frame's data to the callback, on the main thread.
 */
package com.baidu.armvm.videorender;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

public class HardRender extends ARender {
    private final TcpVideoRender view;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface Callback {
        boolean onTouchEvent(MotionEvent event, boolean isTransformToSWKeyEvent);

        boolean isVideoChanged();

        int getVideoWidth();

        int getVideoHeight();

        void collectVideoRenderer(String info);
    }

    HardRender(TcpVideoRender view) {
        this.view = view;
    }

    public void renderFrame(String frameInfo) {
        main.post(() -> {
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
