/*
 * Runs PlaySdkManager lifecycle steps on the manager's looper thread in posting order, by mapping
 * message codes to calls. 25 stops, 26 releases, 27 tests the network, 28 reconnects, and 21 and
 * 20 start and end a reconnect.
 */
package com.nortetec.play;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PlaySdkManagerHandler extends Handler {

    final PlaySdkManager playSdkManager;

    public PlaySdkManagerHandler(PlaySdkManager playSdkManager, Looper looper) {
        super(looper);
        this.playSdkManager = playSdkManager;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 25:
                playSdkManager.internalStop();
                break;
            case 26:
                playSdkManager.internalRelease();
                break;
            case 27:
                // 测试网络
                playSdkManager.testNetState();
                break;
            case 28:
                playSdkManager.reConnect();
                break;
            case 21:
                playSdkManager.internalReconnectStart();
                break;
            case 20:
                // The reconnect result travels in msg.obj; a missing or non-Boolean obj counts as
                // success.
                Object result = msg.obj;
                boolean isSuccess = true;
                if (result instanceof Boolean) {
                    isSuccess = (boolean) result;
                }
                playSdkManager.internalReconnectStop(isSuccess);
                break;
            default:
                break;
        }
    }
}
