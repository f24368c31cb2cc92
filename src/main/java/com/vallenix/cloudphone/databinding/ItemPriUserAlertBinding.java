/*
 * Inflates item_pri_user_alert without a parent and looks up its text, pri, user, cancel and ok
 * views once. A dialog, such as one from DialogUtils.createDialog, can then take the root as its
 * content while callers wire the buttons through the fields.
 */
package com.vallenix.cloudphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vallenix.cloudphone.R;

public final class ItemPriUserAlertBinding {
    private final View rootView;
    public final TextView text;
    public final TextView pri;
    public final TextView user;
    public final Button cancel;
    public final Button ok;

    private ItemPriUserAlertBinding(View rootView) {
        this.rootView = rootView;
        // Each lookup is by id and yields null when the layout lacks that id.
        text = rootView.findViewById(R.id.text);
        pri = rootView.findViewById(R.id.pri);
        user = rootView.findViewById(R.id.user);
        cancel = rootView.findViewById(R.id.cancel);
        ok = rootView.findViewById(R.id.ok);
    }

    public static ItemPriUserAlertBinding inflate(LayoutInflater inflater) {
        return new ItemPriUserAlertBinding(inflater.inflate(R.layout.item_pri_user_alert, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
