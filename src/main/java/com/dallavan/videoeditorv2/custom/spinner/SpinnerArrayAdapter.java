package com.dallavan.videoeditorv2.custom.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Adapter for the app's spinners: one row of the given TextView layout per item.
 */
public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {

    public SpinnerArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
