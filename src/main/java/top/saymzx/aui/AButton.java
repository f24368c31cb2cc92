/*
 * Button subclass with only the inflation constructor, so it is created from layouts such as
 * item_update_alert.
 */
package top.saymzx.aui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AButton extends Button {

    public AButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
