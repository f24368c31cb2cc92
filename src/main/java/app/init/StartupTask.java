/*
 * Runs one of several startup or shutdown steps chosen by the task id given at construction, so
 * each step can be handed to an executor or thread as its own Runnable.
 */
package app.init;

import com.vallenix.cloudphone.helper.mAppData;
import com.baidu.armvm.tracking.TrackingUtils;
import com.nortetec.base.check265.CheckH265;
import com.nortetec.play.FullLinkVideoQualityUtil;

import utils.ToolUtils;

public final class StartupTask implements Runnable {
    public final int taskId;

    public StartupTask(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        // Ids 0 to 3 each map to one call. Any other id, negative ones included, falls through to
        // the default branch.
        switch (taskId) {
            case 0:
                mAppData.init();
                return;
            case 1:
                TrackingUtils.init();
                return;
            case 2:
                CheckH265.checkSupportH265();
                return;
            case 3:
                FullLinkVideoQualityUtil.destroy();
                return;
            default:
                ToolUtils.init();
        }
    }
}
