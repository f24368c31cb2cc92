/*
 * Callbacks the AV capture reports through: log lines with or without an exception, errors, a
 * permission it lacks, and frames by type id.
 */
package com.baidu.armvm.av;

/**
 * Events of the AV capture module: its log, errors, a permission it lacks, and captured frames
 * (type 199 or 212 video, 211 audio).
 */
public interface IAVcallback {
    void log(String msg);

    void log(Exception e, String msg);

    void onErr(String err);

    void onRequestPermission(String permission);

    void sendAVData(int typeId, int headType, byte[] bytes);
}
