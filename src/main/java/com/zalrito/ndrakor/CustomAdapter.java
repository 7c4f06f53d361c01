/*
 * Binds two parallel lists to list_update rows: the title that ArrayAdapter holds at a position
 * fills lblJudul, and the image address at the same position goes to the Fresco cover view.
 */
package com.zalrito.ndrakor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<String> {

    List<String> images;

    public CustomAdapter(Context context, List<String> titles, List<String> images) {
        super(context, R.layout.list_update, titles);
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one and inflates only otherwise; images
        // must be at least as long as titles, or images.get throws for the later rows.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_update, parent, false);
        ((TextView) row.findViewById(R.id.lblJudul)).setText(getItem(position));
        ((SimpleDraweeView) row.findViewById(R.id.imgCover)).setImageURI(images.get(position));
        return row;
    }
}
