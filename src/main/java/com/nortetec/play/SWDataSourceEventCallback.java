/*
 * Bridges the native capture callbacks into an SWDataSource through its EventHandler. Log calls go
 * to SWLog, errors and permission requests go to the data source's listener, and encoded frames go
 * to sendVideo or sendAudio. The EventHandler holds the state: sErrNum lets only the first error
 * upload a log and report camera failure. isCallBackCameraSuccess makes onCameraOpen(true) fire
 * once, on the first video frame that has a listener to receive it.
 */
package com.nortetec.play;

import com.baidu.armvm.av.IAVcallback;
import com.baidu.armvm.log.SWLog;
import com.nortetec.base.uplog.StatisticsHelper;

class SWDataSourceEventCallback implements IAVcallback {

    final SWDataSource.EventHandler eventHandler;

    public SWDataSourceEventCallback(SWDataSource.EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void log(String msg) {
        SWLog.i("SWDataSourcer-j", msg);
    }

    @Override
    public void log(Exception e, String msg) {
        SWLog.ex("SWDataSourcer-j " + msg, e);
    }

    @Override
    public void onErr(String err) {
        SWLog.i("SWDataSourcer-j", "onErr sErrNum: " + eventHandler.sErrNum);
        // Only the first error is uploaded and reported, and later ones only increase the count.
        if (eventHandler.sErrNum == 0) {
            StatisticsHelper.upErrLog(10009, "SWDataSourcer-j " + err);
            if (eventHandler.mDataSource != null && eventHandler.mDataSource.mListener != null) {
                eventHandler.mDataSource.mListener.onCameraOpen(false);
            }
        }
        eventHandler.sErrNum++;
    }

    @Override
    public void onRequestPermission(String permission) {
        try {
            if (eventHandler.mDataSource != null && eventHandler.mDataSource.mListener != null) {
                eventHandler.mDataSource.mListener.onRequestPermission(permission);
            }

        } catch (Exception e) {
            SWLog.ex("SWDataSourcer-j", e);
        }
    }

    @Override
    public void sendAVData(int typeId, int headType, byte[] bytes) {
        SWLog.d(12, "sendAVData avType: " + typeId + ", frameType: " + headType + ", len: " + bytes.length);
        switch (typeId) {
            // Types 199 and 212 are both treated as video and 211 as audio; any other type is
            // ignored.
            case 199:
            case 212:
                if (eventHandler.mDataSource != null) {
                    eventHandler.mDataSource.sendVideo(headType, bytes);
                }
                // The flag is set only after the listener was actually called, so if no listener
                // exists yet, a later frame tries again.
                if (!eventHandler.isCallBackCameraSuccess && eventHandler.mDataSource != null && eventHandler.mDataSource.mListener != null) {
                    eventHandler.mDataSource.mListener.onCameraOpen(true);
                    eventHandler.isCallBackCameraSuccess = true;
                }
                break;
            case 211:
                if (eventHandler.mDataSource != null) {
                    eventHandler.mDataSource.sendAudio(headType, bytes);
                }
                break;

        }

    }

}
