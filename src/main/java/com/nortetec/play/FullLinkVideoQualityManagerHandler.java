/*
 * Drives the periodic upload of video quality records: each HANDLER_REPORT_VIDEO_QUALITY message
 * sends the buffered batch, then schedules the next message reportGap seconds later, so the loop
 * keeps going until destroy() clears the pending messages.
 */
package com.nortetec.play;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.armvm.util.HandlerUtils;

class FullLinkVideoQualityManagerHandler extends Handler {

    public FullLinkVideoQualityManagerHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // periodic video quality report
            case FullLinkVideoQualityUtil.HANDLER_REPORT_VIDEO_QUALITY:
                FullLinkVideoQualityUtil.reportEvaData();
                // The reschedule goes through the shared static handler. With reportGap 3, the
                // next report runs 3000 ms after this one.
                HandlerUtils.sendEmptyMessageDelayed(FullLinkVideoQualityUtil.mManagerHandler,
                        FullLinkVideoQualityUtil.HANDLER_REPORT_VIDEO_QUALITY,
                        FullLinkVideoQualityUtil.reportGap * 1000L);
                break;
            default:
                break;
        }
    }
}
