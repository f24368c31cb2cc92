/*
 * Combines the base, statistical and error sections into a single JSON tracking report. toString
 * copies BaseInfo's play time into StatisticalInfo before serializing it, so that object is
 * changed each time the report is built. The statistical text is also logged. The error section
 * appears only when an ErrorCodeInfo with a non-zero code is set.
 */
package com.baidu.armvm.tracking;

import com.baidu.armvm.log.SWLog;

import org.json.JSONObject;

public class SdkTrackingData {
    private BaseInfo baseInfo;
    private StatisticalInfo statisticalInfo;
    /**
     * Starts null, unlike the other two sections, until setErrorCodeInfo is called.
     */
    private ErrorCodeInfo errorCodeInfo;
    boolean isChangeQuality;

    public SdkTrackingData() {
        statisticalInfo = new StatisticalInfo();
        isChangeQuality = false;
        baseInfo = new BaseInfo();
    }

    public BaseInfo getBaseInfo() {
        return baseInfo;
    }

    public ErrorCodeInfo getErrorCodeInfo() {
        return errorCodeInfo;
    }

    public StatisticalInfo getStatisticalInfo() {
        return statisticalInfo;
    }

    public boolean isChangeQuality() {
        return isChangeQuality;
    }

    public void setBaseInfo(BaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public void setChangeQuality(boolean changeQuality) {
        isChangeQuality = changeQuality;
    }

    public void setErrorCodeInfo(ErrorCodeInfo errorCodeInfo) {
        this.errorCodeInfo = errorCodeInfo;
    }

    public void setStatisticalInfo(StatisticalInfo statisticalInfo) {
        this.statisticalInfo = statisticalInfo;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // Stays 0 when baseInfo is null, and that 0 is still pushed into statisticalInfo
            // below.
            long playTime = 0;
            if (baseInfo != null) {
                json.put("baseInfo", new JSONObject(getBaseInfo().toString()));
                playTime = baseInfo.getPlayTime();
            }
            if (statisticalInfo != null) {
                // Writes into statisticalInfo on every toString call, so this report's play time
                // overrides any value set before.
                statisticalInfo.setPlayTime(playTime);

                String info = getStatisticalInfo().toString();
                SWLog.i("statisticalInfo", info);
                json.put("statisticalInfo", new JSONObject(info));
            }
            if (errorCodeInfo != null && errorCodeInfo.getErrorCode() != 0) {
                json.put("errorCodeInfo", new JSONObject(getErrorCodeInfo().toString()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json.toString();
    }

}
