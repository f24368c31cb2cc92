/*
 * Captures Android's release, API level, brand and model from Build when the object is built, and
 * serializes them as one JSON object for the tracking payload.
 */
package com.baidu.armvm.tracking;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client device and OS, as read when the session starts.
 */
public class ClientOsInfo implements IStatisticalInfo {
    private final String osVersion = Build.VERSION.RELEASE;
    private final int apiLevel = Build.VERSION.SDK_INT;
    private final String brand = Build.BRAND;
    private final String model = Build.MODEL;

    @Override
    public String toString() {
        // A JSONException is printed and the JSON built so far is returned, so a failed put only
        // drops keys.
        JSONObject json = new JSONObject();
        try {
            json.put("osVersion", osVersion);
            json.put("apiLevel", apiLevel);
            json.put("brand", brand);
            json.put("model", model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
