/*
 * Counts a session's rendered frames and holds its play time, serialized to JSON for the tracking
 * report.
 */
package com.baidu.armvm.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session statistics: the play time and the frames rendered.
 */
public class StatisticalInfo implements IStatisticalInfo {
    private long playTime;
    private int renderedFrames;

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    /**
     * synchronized because ++ is a separate read and write; SWDataSource.collectVideoRenderer
     * calls it.
     */
    public synchronized void addRenderedFrame() {
        renderedFrames++;
    }

    /**
     * Shares the lock with addRenderedFrame, so the count written is one whole value.
     */
    @Override
    public synchronized String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("playTime", playTime);
            json.put("renderedFrames", renderedFrames);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
