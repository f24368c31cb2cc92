/*
 * Gathers the identity, connection, first-frame, stream-quality, play-time and data-usage figures
 * of one play session and serializes them to JSON in toString. Most numeric setters are
 * write-once: they accept a value only while the field still holds its sentinel (-1 for link
 * results, zero or negative for times and start values), so the first report wins. clearPlayInfo
 * puts the per-play fields back to their sentinels. The derived durations depend on call order:
 * setStartPlayElapsedRealtime must come first, and setFreeTime must come before the stop time so
 * play time can subtract it. Both setFirstFrameElapsedRealtime and setStopPlayElapsedRealtime
 * derive their values from that start time.
 */
package com.baidu.armvm.tracking;

import android.text.TextUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfo implements IStatisticalInfo {
    private static final String TAG = "BaseInfo";

    private String sdkType = "Android";
    private String sdkVersion;
    private String soVersion;
    private String cloudPhoneType = "android";
    private String sessionId;
    private ClientOsInfo clientOsInfo;
    private String packageName;
    private String padCode;
    private String logFile;
    /**
     * -1 means not yet recorded; setStartPlayTime only fills it while it is zero or negative.
     */
    private long startPlayTime = -1;
    //开始播放的时刻， 不受系统时区影响
    private long startPlayElapsedRealtime = -1;
    //结束播放的时刻， 不受系统时区影响
    private long stopPlayElapsedRealtime = -1;
    /**
     * -1 marks each link result as unreported; the matching setter accepts only the first value,
     * including 0.
     */
    private int tcpLinkConnectResult = -1;
    private long tcpConnectTime;
    private int signalLinkConnectResult = -1;
    private long signalConnectTime;
    private int webrtcLinkConnectResult = -1;
    private long webrtcLinkConnectTime;
    // 第一帧的时间
    private long firstFrameTime = 0;
    // 第一帧接收到的时间
    private long firstFrameReceiveTime;
    /**
     * Write-once as long as the stored value is positive; zero or negative lets a later call
     * replace it.
     */
    private long cloudEncodeType; // 云机编码类型
    private String sdkDecodeType; //端侧解码类型
    private int startBitrate;
    private int startFps;
    private String startResolution;
    private int bitrate;
    private int fps;
    private String resolution;
    private String videoStreamingType = "VideoStreaming"; // 拉流中的视频流
    private String streamingProtocol;
    private String outputFormat;
    private DecodeChangeInfo decodeChangeInfo;
    private String surfaceResolution;
    private long stopPlayTime;
    private long playTime;
    private long freeTime;
    /**
     * toString treats this as a byte count and reports it in MB.
     */
    private long dataUsage;
    /**
     * Has no setter, so every report carries this fixed mode string.
     */
    private String dataUsageMode = "Stream";

    /**
     * clientOsInfo is created here and never reassigned, so toString can call getClientOsInfo()
     * without a null check.
     */
    public BaseInfo() {
        clientOsInfo = new ClientOsInfo();
    }

    /**
     * Returns the per-play metrics to their sentinels so the write-once setters accept fresh
     * values for the next play. It leaves untouched the identity fields, startPlayElapsedRealtime,
     * stopPlayElapsedRealtime, startBitrate, startFps, startResolution, cloudEncodeType,
     * sdkDecodeType and surfaceResolution, so the guards on those fields still see the earlier
     * values.
     */
    public void clearPlayInfo() {
        this.startPlayTime = -1;
        this.tcpLinkConnectResult = -1;
        this.tcpConnectTime = 0;
        this.signalLinkConnectResult = -1;
        this.signalConnectTime = 0;
        this.webrtcLinkConnectResult = -1;
        this.webrtcLinkConnectTime = 0;
        this.firstFrameTime = 0;
        this.firstFrameReceiveTime = 0;
        this.bitrate = 0;
        this.fps = 0;
        this.resolution = null;
        this.outputFormat = null;
        this.decodeChangeInfo = null;
        this.stopPlayTime = 0;
        this.playTime = 0;
        this.freeTime = 0;
        this.dataUsage = 0;
    }

    public int getBitrate() {
        return bitrate;
    }

    public ClientOsInfo getClientOsInfo() {
        return clientOsInfo;
    }

    public long getCloudEncodeType() {
        return cloudEncodeType;
    }

    public String getCloudPhoneType() {
        return cloudPhoneType;
    }

    public long getDataUsage() {
        return dataUsage;
    }

    public DecodeChangeInfo getDecodeChangeInfo() {
        return decodeChangeInfo;
    }

    public long getFirstFrameReceiveTime() {
        return firstFrameReceiveTime;
    }

    public long getFirstFrameTime() {
        return firstFrameTime;
    }

    public int getFps() {
        return fps;
    }

    public long getFreeTime() {
        return freeTime;
    }

    public String getLogFile() {
        return logFile;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPadCode() {
        return padCode;
    }

    public long getPlayTime() {
        return playTime;
    }

    public String getResolution() {
        return resolution;
    }

    public String getSdkDecodeType() {
        return sdkDecodeType;
    }

    public String getSdkType() {
        return sdkType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSignalConnectTime() {
        return signalConnectTime;
    }

    public int getSignalLinkConnectResult() {
        return signalLinkConnectResult;
    }

    public String getSoVersion() {
        return soVersion;
    }

    public int getStartBitrate() {
        return startBitrate;
    }

    public int getStartFps() {
        return startFps;
    }

    public long getStartPlayElapsedRealtime() {
        return startPlayElapsedRealtime;
    }

    public long getStartPlayTime() {
        return startPlayTime;
    }

    public String getStartResolution() {
        return startResolution;
    }

    public long getStopPlayElapsedRealtime() {
        return stopPlayElapsedRealtime;
    }

    public long getStopPlayTime() {
        return stopPlayTime;
    }

    public String getStreamingProtocol() {
        return streamingProtocol;
    }

    public String getSurfaceResolution() {
        return surfaceResolution;
    }

    public long getTcpConnectTime() {
        return tcpConnectTime;
    }

    public int getTcpLinkConnectResult() {
        return tcpLinkConnectResult;
    }

    public String getVideoStreamingType() {
        return videoStreamingType;
    }

    public int getWebrtcLinkConnectResult() {
        return webrtcLinkConnectResult;
    }

    public long getWebrtcLinkConnectTime() {
        return webrtcLinkConnectTime;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setCloudEncodeType(long cloudEncodeType) {
        if (this.cloudEncodeType <= 0) {
            this.cloudEncodeType = cloudEncodeType;
        }
    }

    public void setCloudPhoneType(String cloudPhoneType) {
        this.cloudPhoneType = cloudPhoneType;
    }

    public void setDataUsage(long dataUsage) {
        this.dataUsage = dataUsage;
    }

    public void setDecodeChangeInfo(DecodeChangeInfo decodeChangeInfo) {
        this.decodeChangeInfo = decodeChangeInfo;
    }

    /**
     * Stores first-frame latency as a difference of elapsed-realtime readings. For example, a
     * start of 10000 and a first frame at 10350 store 350. If the start is not recorded yet, the
     * call is ignored, and a later call can still fill the field.
     */
    public void setFirstFrameElapsedRealtime(long firstFrameElapsedRealtime) {
        //第一次设置值为开始播放到第一帧的耗时
        if (this.firstFrameTime <= 0) {
            // Without a recorded start the subtraction would produce an absolute timestamp instead
            // of a latency.
            if (this.startPlayElapsedRealtime > 0) {
                this.firstFrameTime = firstFrameElapsedRealtime - this.startPlayElapsedRealtime;
            }
        }
    }

    public void setFirstFrameReceiveTime(long firstFrameReceiveTime) {
        // The first positive receive time wins; later frames cannot overwrite it.
        if (this.firstFrameReceiveTime <= 0) {
            this.firstFrameReceiveTime = firstFrameReceiveTime;
        }
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setFreeTime(long freeTime) {
        this.freeTime = freeTime;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public void setOutputFormat(String outputFormat) {
        // Null or empty input is ignored, keeping any earlier format.
        if (!TextUtils.isEmpty(outputFormat)) {
            this.outputFormat = outputFormat;
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }

    /**
     * A value is accepted when no positive play time is stored yet, or when the incoming value is
     * zero or negative, which acts as a reset.
     */
    public void setPlayTime(long playTime) {
        if (this.playTime <= 0 || playTime <= 0) {
            // Idle time is subtracted only from a positive duration longer than it. For example,
            // 60000 with freeTime 5000 stores 55000, while 4000 with freeTime 5000 stores 4000
            // unchanged.
            if (playTime > 0 && playTime > this.freeTime){
                this.playTime = playTime - this.freeTime;
            } else {
                this.playTime = playTime;
            }
        }
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setSdkDecodeType(String sdkDecodeType) {
        // The first non-empty decode type is kept; while the stored value is null or empty, any
        // input, even empty, replaces it.
        if (TextUtils.isEmpty(this.sdkDecodeType)) {
            this.sdkDecodeType = sdkDecodeType;
        }
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSignalConnectTime(long signalConnectTime) {
        if (this.signalConnectTime <= 0) {
            this.signalConnectTime = signalConnectTime;
        }
    }

    public void setSignalLinkConnectResult(int signalLinkConnectResult) {
        // Only the first report after construction or clearPlayInfo is kept, whatever its value.
        if (this.signalLinkConnectResult == -1) {
            this.signalLinkConnectResult = signalLinkConnectResult;
        }
    }

    public void setSoVersion(String soVersion) {
        this.soVersion = soVersion;
    }

    public void setStartBitrate(int startBitrate) {
        if (this.startBitrate <= 0) {
            this.startBitrate = startBitrate;
        }
    }

    public void setStartFps(int startFps) {
        if (this.startFps <= 0) {
            this.startFps = startFps;
        }
    }

    public void setStartPlayElapsedRealtime(long startPlayElapsedRealtime) {
        // The first positive start wins; there is no way to move it except while it is still zero
        // or negative.
        if (this.startPlayElapsedRealtime <= 0) {
            this.startPlayElapsedRealtime = startPlayElapsedRealtime;
        }
    }

    public void setStartPlayTime(long startPlayTime) {
        if (this.startPlayTime <= 0) {
            this.startPlayTime = startPlayTime;
        }
    }

    public void setStartResolution(String startResolution) {
        if (!TextUtils.isEmpty(startResolution)) {
            this.startResolution = startResolution;
        }
    }

    public void setStopPlayElapsedRealtime(long stopPlayElapsedRealtime) {
        // The first stop time is accepted, and an explicit 0 is always accepted so the field can
        // be cleared.
        if (this.stopPlayElapsedRealtime <= 0 || stopPlayElapsedRealtime == 0) {
            this.stopPlayElapsedRealtime = stopPlayElapsedRealtime;
            // Play time is derived only when a start exists. For example, start 10000 and stop
            // 70000 pass 60000 to setPlayTime, which then subtracts freeTime.
            if (this.startPlayElapsedRealtime > 0) {
                setPlayTime(stopPlayElapsedRealtime - this.startPlayElapsedRealtime);
            }
        }
    }

    public void setStopPlayTime(long stopPlayTime) {
        // Same guard as the elapsed-realtime stop, but no play time is derived from wall-clock
        // stop times.
        if (this.stopPlayTime <= 0 || stopPlayTime == 0) {
            this.stopPlayTime = stopPlayTime;
        }
    }

    public void setStreamingProtocol(String streamingProtocol) {
        this.streamingProtocol = streamingProtocol;
    }

    public void setSurfaceResolution(String surfaceResolution) {
        if (!TextUtils.isEmpty(surfaceResolution)) {
            this.surfaceResolution = surfaceResolution;
        }
    }

    public void setTcpConnectTime(long tcpConnectTime) {
        if (this.tcpConnectTime <= 0) {
            this.tcpConnectTime = tcpConnectTime;
        }
    }

    public void setTcpLinkConnectResult(int tcpLinkConnectResult) {
        if (this.tcpLinkConnectResult == -1) {
            this.tcpLinkConnectResult = tcpLinkConnectResult;
        }
    }

    public void setVideoStreamingType(String videoStreamingType) {
        this.videoStreamingType = videoStreamingType;
    }

    public void setWebrtcLinkConnectResult(int webrtcLinkConnectResult) {
        if (this.webrtcLinkConnectResult == -1) {
            this.webrtcLinkConnectResult = webrtcLinkConnectResult;
        }
    }

    public void setWebrtcLinkConnectTime(long webrtcLinkConnectTime) {
        if (this.webrtcLinkConnectTime <= 0) {
            this.webrtcLinkConnectTime = webrtcLinkConnectTime;
        }
    }

    @Override
    public String toString() {
        // Android's JSONObject.put drops the key when the value is null, so unset string fields
        // are simply absent. A JSONException stops at the failing key and returns whatever was
        // added before it.
        JSONObject json = new JSONObject();
        try {
            json.put("sdkType", getSdkType());
            json.put("sdkVersion", getSdkVersion());
            json.put("soVersion", getSoVersion());
            json.put("cloudPhoneType", getCloudPhoneType());
            json.put("sessionId", getSessionId());
            // The nested object is built by parsing ClientOsInfo's toString text; if that text is
            // not a JSON object, the exception skips every later key.
            json.put("clientOsInfo", new JSONObject(getClientOsInfo().toString()));
            json.put("packageName", getPackageName());
            json.put("padCode", getPadCode());
            json.put("logFile", getLogFile());
            json.put("startPlayTime", getStartPlayTime());
            json.put("tcpLinkConnectResult", getTcpLinkConnectResult());
            json.put("tcpConnectTime", getTcpConnectTime());
            json.put("signalLinkConnectResult", getSignalLinkConnectResult());
            json.put("signalConnectTime", getSignalConnectTime());
            json.put("webrtcLinkConnectResult", getWebrtcLinkConnectResult());
            json.put("webrtcLinkConnectTime", getWebrtcLinkConnectTime());
            json.put("firstFrameTime", getFirstFrameTime());
            json.put("firstFrameReceiveTime", getFirstFrameReceiveTime());
            json.put("cloudEncodeType", getCloudEncodeType());
            json.put("sdkDecodeType", getSdkDecodeType());
            json.put("startBitrate", getStartBitrate());
            json.put("startFps", getStartFps());
            json.put("startResolution", getStartResolution());

            // A zero current bitrate falls back to startBitrate, so a report made before any
            // quality update still shows the initial value.
            if (getBitrate() != 0) {
                json.put("bitrate", getBitrate());
            } else {
                //未设置时使用startBitrate
                json.put("bitrate", getStartBitrate());
            }

            // Same fallback for fps: 0 means no update yet, so startFps is reported.
            if (getFps() != 0) {
                json.put("fps", getFps());
            } else {
                json.put("fps", getStartFps());
            }

            // A null or empty current resolution falls back to startResolution.
            if (!TextUtils.isEmpty(getResolution())) {
                json.put("resolution", getResolution());
            } else {
                json.put("resolution", getStartResolution());
            }

            json.put("videoStreamingType", getVideoStreamingType());
            json.put("streamingProtocol", getStreamingProtocol());
            json.put("outputFormat", getOutputFormat());
            // The key is omitted when no decoder change was recorded, for example right after
            // clearPlayInfo.
            if (decodeChangeInfo != null) {
                json.put("decodeChangeInfo", new JSONObject(getDecodeChangeInfo().toString()));
            }
            json.put("surfaceResolution", getSurfaceResolution());
            json.put("stopPlayTime", getStopPlayTime());
            json.put("playTime", getPlayTime());

            json.put("dataUsageMode", dataUsageMode);
            //使用MB单位来表示数据用量
            double dataUsageMB = (double) dataUsage / (1024 * 1024);
            // Written as a string with at most two decimals, e.g. 1572864 bytes gives "1.5";
            // DecimalFormat uses the default locale, so the separator may not be a dot.
            json.put("dataUsage", new DecimalFormat("#.##").format(dataUsageMB));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

}
