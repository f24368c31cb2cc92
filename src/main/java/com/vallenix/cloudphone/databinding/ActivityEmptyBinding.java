/*
 * Inflates activity_empty without a parent and exposes only its root view.
 */
package com.vallenix.cloudphone.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.vallenix.cloudphone.R;

public final class ActivityEmptyBinding {
    private final View rootView;

    private ActivityEmptyBinding(View rootView) {
        this.rootView = rootView;
    }

    public static ActivityEmptyBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root's layout_ attributes have no parent
        // to resolve against.
        return new ActivityEmptyBinding(inflater.inflate(R.layout.activity_empty, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
