/*
 * Runs one connection attempt for PlaySdkManager. start attaches to the manager's display under
 * this player's id, initializes it for the decode type, arms the first-frame timeout and starts a
 * StreamEngine wired to the manager's listener, the data source's event handler and the display;
 * stop removes the timeout, stops the engine, clears it from the data source and detaches.
 */
package com.nortetec.play;

import com.baidu.armvm.mciwebrtc.StreamEngine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One connection of a session: attaches to the display, runs an engine against the cloud phone,
 * and runs the network test (27) when no first frame came in time.
 */
class SWPlayer {
    /**
     * After 10 s without removal, message 27 goes to the manager's thread.
     */
    static final long FIRST_FRAME_TIMEOUT_MS = 10000;
    /** Display mode: the video is decoded by hardware onto the display's surface. */
    private static final int DISPLAY_HARD_DECODE = 2;
    /**
     * Shared by every player in the process, so ids start at 1 and never repeat.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int id = sNextId.getAndIncrement();
    private final PlaySdkManager manager;
    private final Runnable firstFrameTimeout;
    private StreamEngine engine;

    SWPlayer(PlaySdkManager manager) {
        this.manager = manager;
        // One Runnable per player, so removeCallbacks removes exactly this player's timeout.
        firstFrameTimeout = () -> manager.mManagerHandler.sendEmptyMessage(27);
    }

    int getId() {
        return id;
    }

    boolean start(SWPlayInfo info, int decodeType, int apiLevel) {
        // A refused attach leaves no timeout and no engine behind.
        if (!manager.mDisplay.attach(DISPLAY_HARD_DECODE, id)) {
            return false;
        }
        manager.mDisplay.init(decodeType, 0);
        // Armed before the engine starts, so a start that never delivers a frame still triggers
        // the test.
        manager.mManagerHandler.postDelayed(firstFrameTimeout, FIRST_FRAME_TIMEOUT_MS);
        engine = new StreamEngine(manager.mInternalListener, manager.mDataSource.mEventHandler,
                manager.mDisplay, manager.mDisplay.getRenderer());
        // From here touches and AV data go to this engine.
        manager.mDataSource.engine = engine;
        engine.start(info.padCode, info.token, info.controlIp, info.controlPort, decodeType,
                info.streamingProtocol, apiLevel);
        return true;
    }

    void removeFirstFrameTimeout() {
        manager.mManagerHandler.removeCallbacks(firstFrameTimeout);
    }

    void stop() {
        // Removed first, so a timeout can't queue a network test for a stopped player.
        removeFirstFrameTimeout();
        engine.stop();
        // Cleared so input stops reaching the stopped engine.
        manager.mDataSource.engine = null;
        manager.mDisplay.detach(id);
    }
}
