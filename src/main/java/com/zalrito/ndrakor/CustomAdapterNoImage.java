/*
 * Shows only the titles, each in the platform's one-line text row.
 */
package com.zalrito.ndrakor;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomAdapterNoImage extends ArrayAdapter<String> {

    public CustomAdapterNoImage(Context context, List<String> titles, List<String> images) {
        super(context, android.R.layout.simple_list_item_1, titles);
    }
}
