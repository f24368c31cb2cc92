/*
 * Builds an untitled Dialog that shows a given view.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class DialogUtils {

    public static Dialog createDialog(Context context, boolean cancelable, View view) {
        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
