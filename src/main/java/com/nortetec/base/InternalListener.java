/*
 * Callbacks from the streaming engine to the SDK; PlaySdkManager.testNetState asks errCodeNotify
 * before it raises a disconnect on the data source's handler.
 */
package com.nortetec.base;

/**
 * Events of the streaming engine for the SDK. errCodeNotify returns true when the error is to be
 * reported as a disconnect, false when a reconnect absorbed it.
 */
public interface InternalListener {
    boolean errCodeNotify(int errCode);

    void noSupportVideoStream(String ngToken);

    void onFirstFrameRendered(String ngToken, String reportToken, boolean isVideoSizeChanged);

    void protocolModeChangeNotify(String from, String to);

    void videoDecodeTypeNotify(String mimeType);
}
