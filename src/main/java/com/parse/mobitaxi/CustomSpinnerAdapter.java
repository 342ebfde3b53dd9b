package com.parse.mobitaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows the selected item of a spinner in its own one-line view, framed when the mode is
 * SettingsActivity.SPINNER_WITH_BORDER (2) and plain when it is SPINNER_WITHOUR_BORDER (1). The
 * drop-down rows use the view set with setDropDownViewResource.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private int mode;

    public CustomSpinnerAdapter(Context context, int resource, String[] objects, int mode) {
        super(context, resource, objects);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView itemView = (TextView) convertView;
        if (itemView == null) {
            itemView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_spinner_item, parent, false);
            if (mode == SettingsActivity.SPINNER_WITH_BORDER) {
                itemView.setBackgroundResource(R.drawable.spinner_border);
            }
        }
        itemView.setText(getItem(position));
        return itemView;
    }
}
