/*
 * Inflates item_update_alert and holds its version and note texts, the ok AButton, a help text and
 * a progress bar, each found once by id.
 */
package com.vallenix.cloudphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenix.cloudphone.R;

import top.saymzx.aui.AButton;

public final class ItemUpdateAlertBinding {
    private final View rootView;
    public final TextView version;
    public final TextView updateNote;
    public final AButton ok;
    public final TextView help;
    public final ProgressBar progressBar;

    private ItemUpdateAlertBinding(View rootView) {
        this.rootView = rootView;
        version = rootView.findViewById(R.id.version);
        updateNote = rootView.findViewById(R.id.updateNote);
        // The view with id ok must be an AButton, or this assignment throws ClassCastException
        // when the binding is built.
        ok = rootView.findViewById(R.id.ok);
        help = rootView.findViewById(R.id.help);
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    public static ItemUpdateAlertBinding inflate(LayoutInflater inflater) {
        return new ItemUpdateAlertBinding(inflater.inflate(R.layout.item_update_alert, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
