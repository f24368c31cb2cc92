/*
 * Records one switch of the requested decode type, from and to, with the wall-clock millis taken
 * when the object is built; PlaySdkManager.startPlayer builds one when a player starts with a new
 * type.
 */
package com.baidu.armvm.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change of the decode type asked for during a session, and when it happened.
 */
public class DecodeChangeInfo implements IStatisticalInfo {
    private final int fromDecodeType;
    private final int toDecodeType;
    /**
     * Taken at construction, which is the player start that uses the new type, not when the type
     * was chosen.
     */
    private final long changeTime = System.currentTimeMillis();

    public DecodeChangeInfo(int fromDecodeType, int toDecodeType) {
        this.fromDecodeType = fromDecodeType;
        this.toDecodeType = toDecodeType;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("fromDecodeType", fromDecodeType);
            json.put("toDecodeType", toDecodeType);
            json.put("changeTime", changeTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
