/*
 * Stand-in for the SDK's AV capture module (stubs/java; a device, not rebuilt). It asks for a
 * missing camera or microphone permission through the callback; with the permission held it hands
 * the callback blank frames, video (type 199) and audio (type 211), ten a second until stopped.
 */
package com.baidu.armvm.av;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class AVCapture {
    private static final int VIDEO = 199, AUDIO = 211;
    private final Context context;
    private final IAVcallback callback;
    private volatile boolean running;

    public AVCapture(Context context, IAVcallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * False when a permission is missing: nothing is captured then.
     */
    public boolean start() {
        boolean camera = held(Manifest.permission.CAMERA);
        boolean microphone = held(Manifest.permission.RECORD_AUDIO);
        if (!camera || !microphone) {
            return false;
        }
        running = true;
        new Thread(() -> {
            callback.log("capture started");
            for (int frame = 0; running; frame++) {
                callback.sendAVData(VIDEO, frame % 10 == 0 ? 1 : 0, new byte[1024]);
                callback.sendAVData(AUDIO, 0, new byte[320]);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "AVCapture").start();
        return true;
    }

    public void stop() {
        running = false;
    }

    private boolean held(String permission) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        callback.onRequestPermission(permission);
        return false;
    }
}
