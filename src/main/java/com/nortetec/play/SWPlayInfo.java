/*
 * Filled by the app for each session and read by PlaySdkManager when it starts players and by
 * SWPlayer when it starts the engine.
 */
package com.nortetec.play;

/**
 * What a session plays: the cloud phone (pad code and token), its control address, the streaming
 * protocol with the control modes to fall back through in order, the API level, and the video
 * quality flags.
 */
public class SWPlayInfo {
    public final String padCode;
    public final String token;
    public final String controlIp;
    public final int controlPort;
    public String webrtcMode;
    /**
     * Overwritten by PlaySdkManager at every player start with the protocol it chose.
     */
    public int streamingProtocol = 1;
    /**
     * ControlRuleUtil walks this list in order: from mode 1 the next is 3, and 3 has none.
     */
    public int[] controlModes = {1, 3};
    /**
     * Copied into PlaySdkManager at start and passed to each engine start.
     */
    public int apiLevel = 1;
    public boolean evaData;
    public boolean evaDataInstant;

    public SWPlayInfo(String padCode, String token, String controlIp, int controlPort) {
        this.padCode = padCode;
        this.token = token;
        this.controlIp = controlIp;
        this.controlPort = controlPort;
    }

    public String getWebrtcMode() {
        return webrtcMode;
    }
}
