/*
 * Maps touches on the render view onto the cloud phone's video coordinates and sends them through
 * the SWKeyEvent. lock comes from the creator and is shared by handlerTouchEvent and release, so a
 * release never lands in the middle of a send.
 */
package com.nortetec.play;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on the render view into touches on the cloud phone, scaled from the view to the
 * video size.
 */
class HandlerEvent {
    private final Object lock;
    private SWKeyEvent keyEvent;
    private View view;

    HandlerEvent(SWDataSource dataSource, Object lock, SWKeyEvent keyEvent, View view) {
        this.lock = lock;
        this.keyEvent = keyEvent;
        this.view = view;
    }

    /**
     * A move sends every pointer, any other action only the pointer it is about.
     */
    boolean handlerTouchEvent(MotionEvent event, Point videoSize, boolean isTransformToSWKeyEvent) {
        // keyEvent is checked before view: release nulls both under this lock, so a non-null
        // keyEvent means view is still set; a zero-size view would divide by zero in the scaling.
        synchronized (lock) {
            if (!isTransformToSWKeyEvent || keyEvent == null || view.getWidth() == 0 || view.getHeight() == 0) {
                return false;
            }
            int action = event.getActionMasked();
            // Example: ACTION_POINTER_DOWN for a second finger has action index 1, so only pointer
            // 1 goes out.
            int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
            int last = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() - 1 : first;
            for (int i = first; i <= last; i++) {
                // Scaling example: a view 540 px wide, video 1080 wide, touch at x 100 sends 200;
                // the int cast truncates.
                keyEvent.sendTouchEvent(action, event.getPointerId(i),
                        (int) (event.getX(i) * videoSize.x / view.getWidth()),
                        (int) (event.getY(i) * videoSize.y / view.getHeight()));
            }
            // true tells the caller the touch was consumed.
            return true;
        }
    }

    void release() {
        synchronized (lock) {
            keyEvent = null;
            view = null;
        }
    }
}
