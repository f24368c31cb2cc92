/*
 * Picks the fallback control mode that follows the current streaming protocol in the play info's
 * list.
 */
package com.nortetec.play;

class ControlRuleUtil {

    /**
     * The control mode after the current one in the play info's list; -1 when the current one is
     * the last or not listed.
     */
    static int getNextControlMode(SWPlayInfo playInfo) {
        int[] modes = playInfo.controlModes;
        // Stops before the last slot so a next mode always exists: with {1, 3}, protocol 1 gives 3
        // and protocol 3 gives -1; an empty or one-element list gives -1.
        for (int i = 0; i < modes.length - 1; i++) {
            if (modes[i] == playInfo.streamingProtocol) {
                return modes[i + 1];
            }
        }
        return -1;
    }
}
