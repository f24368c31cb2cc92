/*
 * Holds the mutable runtime flags and last-error state for one playback session. These cover
 * whether input events may be sent, whether reconnecting is allowed, hardware-decode failure and
 * restart flags, timing values, and a PlayState instance. Nearly all members are plain accessors;
 * only setErrCode has logic, and it keeps the error code, its timestamp and the report flag
 * together. Only needRestartHardDecode and isReportErrCode are volatile, so they are the only
 * fields here whose writes are guaranteed visible across threads without other synchronization.
 */
package com.baidu.armvm.state;

import android.util.Log;

public class CommonStates {
    private static final String TAG = "CommonStates";

    //是否允许下发输入事件
    private boolean enableControlEvent = true;
    //是否允许重连
    private boolean reconnectable = true;
    private boolean notScreenRotation = false;
    //是否硬解出错
    private boolean hardDecodeError = false;
    //硬解码需要重启
    private volatile boolean needRestartHardDecode = false;
    /**
     * Raised by setErrCode whenever a real code arrives; nothing in this class lowers it except an
     * explicit setReportErrCode(false).
     */
    private volatile boolean isReportErrCode = false;
    /**
     * -1 is the "no error" value that setErrCode treats specially.
     */
    private int errCode = -1;
    /**
     * Wall-clock millis of the most recent non -1 error, or -1 if none has been recorded yet.
     */
    private long errTime = -1;
    private boolean hardDecodeIsInited = false;
    private long reConnecttingTime = -1;
    /**
     * Created once with no setter, so every caller of getPlayState shares and mutates this same
     * instance.
     */
    private PlayState playState = new PlayState();
    private int onlineType = 0;
    private boolean checkCutYuv = true;
    private boolean evaData = false;
    private boolean evaDataInstant = false;

    public boolean isReportErrCode() {
        return isReportErrCode;
    }

    public void setReportErrCode(boolean reportErrCode) {
        isReportErrCode = reportErrCode;
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Any value other than -1 is logged, stamped with the current wall-clock time, and raises the
     * report flag. Passing -1 only clears the code and leaves errTime and the flag as they were.
     * For example, setErrCode(1001) gives errCode 1001, errTime now and the flag true; a later
     * setErrCode(-1) gives errCode -1 with errTime and the flag unchanged.
     */
    public void setErrCode(int errCode) {
        if (errCode != -1) {
            Log.d(TAG, "setErrCode errCode：" + errCode);
            this.errCode = errCode;
            setErrTime(System.currentTimeMillis());
            setReportErrCode(true);
        }
        // Runs on both paths, so -1 still overwrites a previously stored code.
        this.errCode = errCode;
    }

    public long getErrTime() {
        return errTime;
    }

    public void setErrTime(long errTime) {
        this.errTime = errTime;
    }

    public boolean isHardDecodeIsInited() {
        return hardDecodeIsInited;
    }

    public void setHardDecodeIsInited(boolean hardDecodeIsInited) {
        this.hardDecodeIsInited = hardDecodeIsInited;
    }

    public long getReConnecttingTime() {
        return reConnecttingTime;
    }

    public void setReConnecttingTime(long reConnecttingTime) {
        this.reConnecttingTime = reConnecttingTime;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public int getOnlineType() {
        return onlineType;
    }

    public void setOnlineType(int onlineType) {
        this.onlineType = onlineType;
    }

    public boolean isCheckCutYuv() {
        return checkCutYuv;
    }

    public void setCheckCutYuv(boolean checkCutYuv) {
        this.checkCutYuv = checkCutYuv;
    }

    public boolean isEvaData() {
        return evaData;
    }

    public void setEvaData(boolean evaData) {
        this.evaData = evaData;
    }

    public boolean isEvaDataInstant() {
        return evaDataInstant;
    }

    public void setEvaDataInstant(boolean evaDataInstant) {
        this.evaDataInstant = evaDataInstant;
    }

    public boolean isEnableControlEvent() {
        return enableControlEvent;
    }

    public void setEnableControlEvent(boolean enableControlEvent) {
        this.enableControlEvent = enableControlEvent;
    }

    public boolean isReconnectable() {
        return reconnectable;
    }

    public void setReconnectable(boolean reconnectable) {
        this.reconnectable = reconnectable;
    }

    public boolean isNotScreenRotation() {
        return notScreenRotation;
    }

    public void setNotScreenRotation(boolean notScreenRotation) {
        this.notScreenRotation = notScreenRotation;
    }

    public boolean isHardDecodeError() {
        return hardDecodeError;
    }

    public void setHardDecodeError(boolean hardDecodeError) {
        this.hardDecodeError = hardDecodeError;
    }

    public boolean isNeedRestartHardDecode() {
        return needRestartHardDecode;
    }

    public void setNeedRestartHardDecode(boolean needRestartHardDecode) {
        this.needRestartHardDecode = needRestartHardDecode;
    }
}
