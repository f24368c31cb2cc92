/*
 * Carries one error report: the code, whether it came from the server or the SDK, when it
 * happened, and the control endpoint. toString turns it into JSON. The code, flags and time are
 * package-private with no setters, so only code in this package fills them. An errorCode of 0 is
 * the "no error" value, which SdkTrackingData uses to leave the section out.
 */
package com.baidu.armvm.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeInfo {
    boolean serverErrCode;
    boolean sdkErrCode;
    int errorCode = 0;
    long errTime;
    private String controlIp;
    private int port;

    public long getErrTime() {
        return errTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSdkErrCode() {
        return sdkErrCode;
    }

    public boolean isServerErrCode() {
        return serverErrCode;
    }

    public void setControlIp(String controlIp) {
        this.controlIp = controlIp;
    }

    public void setControlPort(int controlPort) {
        this.port = controlPort;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", getErrorCode());
            json.put("serverErrCode", isServerErrCode());
            json.put("errTime", getErrTime());
            json.put("sdkErrCode", isSdkErrCode());
            // A null controlIp removes the key, so the JSON may lack it.
            json.put("controlIp", controlIp);
            json.put("port", port);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

}
