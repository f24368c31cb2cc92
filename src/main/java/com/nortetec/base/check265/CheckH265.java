/*
 * Scans the device's regular decoders for one that handles video/hevc and stores the answer in
 * isSupportH265, which PlaySdkManager.start reads to choose decode type 10 or 2; it must run
 * before start.
 */
package com.nortetec.base.check265;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Whether the device has an HEVC decoder; the decode type a session asks for follows it.
 */
public class CheckH265 {
    public static volatile boolean isSupportH265;

    public static boolean checkSupportH265() {
        boolean found = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Only decoders count.
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Case-insensitive; |= keeps a match, and the scan still goes through every codec.
                found |= "video/hevc".equalsIgnoreCase(type);
            }
        }
        isSupportH265 = found;
        return found;
    }
}
