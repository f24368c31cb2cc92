/*
 * ControlActivity implements it; onDisconnected comes from the data source's main-thread handler
 * with isServerErrCode's verdict.
 */
package com.nortetec.play;

/**
 * What a session tells its app. It may be called from the SDK's threads.
 */
public interface SWDataSourceListener {
    void onDisconnected(boolean isServerErr, int errCode);

    void onDecodeVideoType(int decodeType);

    void onCameraOpen(boolean success);

    void onRequestPermission(String permission);
}
