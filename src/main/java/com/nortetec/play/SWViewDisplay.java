/*
 * Declares the listener a display calls with the new screen orientation.
 */
package com.nortetec.play;

public interface SWViewDisplay {

    interface OnScreenRotationChangedListener {
        void onScreenRotationChanged(int orientation);
    }
}
