/*
 * SWDataSource implements it and forwards each touch to the current engine.
 */
package com.nortetec.play;

/**
 * Input for the cloud phone, in the coordinates of its video.
 */
public interface SWKeyEvent {
    void sendTouchEvent(int action, int pointerId, int x, int y);
}
