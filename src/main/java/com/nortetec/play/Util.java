/*
 * Holds the engine's network error codes and the last video size; the size and its change flag are
 * static and guarded by the class lock, and isVideoChanged reports each change once.
 */
package com.nortetec.play;

/**
 * Error codes of the streaming engine and the size of the stream's video.
 */
public class Util {
    public static final int ERR_CONNECT = 196609;
    public static final int ERR_TIMEOUT = 196610;
    public static final int ERR_IO = 196611;
    /**
     * The stream dropped after it had played; PlaySdkManager reconnects on it a few times.
     */
    public static final int ERR_STREAM_LOST = 196612;

    private static int sVideoWidth, sVideoHeight;
    private static boolean sVideoChanged;

    public static boolean checkIsNetworkError(int errCode) {
        // Inclusive range: 196609 through 196612 count, 196613 does not.
        return errCode >= ERR_CONNECT && errCode <= ERR_STREAM_LOST;
    }

    public static synchronized void setVideoSize(int width, int height) {
        // |= keeps a change pending until read: from 0x0, 1080x1920 sets it; a repeated 1080x1920
        // leaves it as it was.
        sVideoChanged |= width != sVideoWidth || height != sVideoHeight;
        sVideoWidth = width;
        sVideoHeight = height;
    }

    /**
     * True once after each change of the video size.
     */
    public static synchronized boolean isVideoChanged() {
        // Read and cleared under one lock, so two callers can't both see the same change.
        boolean changed = sVideoChanged;
        sVideoChanged = false;
        return changed;
    }

    public static synchronized int getVideoWidth() {
        return sVideoWidth;
    }

    public static synchronized int getVideoHeight() {
        return sVideoHeight;
    }
}
