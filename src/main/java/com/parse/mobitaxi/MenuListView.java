/*
 * Turns a list of Information entries into rows of icon and title, and also acts as the list's
 * click listener, opening the activity class held by the tapped entry. Recycled row views are
 * reused through a ViewHolder kept in each view's tag.
 */
package com.parse.mobitaxi;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class MenuListView extends ArrayAdapter<Information> implements AdapterView.OnItemClickListener {
    private LayoutInflater inflater;
    private List<Information> data = Collections.emptyList();
    private Context context;

    public MenuListView(Context context, List<Information> objects) {
        // The list also goes to ArrayAdapter, but getCount, getView and onItemClick all read the
        // data field.
        super(context, 0, 0, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;

        data = objects;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    static class ViewHolder{
        ImageView imageV;
        TextView textV;

    }

    public int getCount(){
        return data.size();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries whose idClass is null open nothing, so the click is ignored.
        if (data.get(position).idClass != null) {
            Class idClass = data.get(position).idClass;
            Intent intent = new Intent(context, idClass);
            context.startActivity(intent);
        }
    }

    public View getView(final int position, View rowView, ViewGroup parent) {
        // Child views are looked up once per new row and cached in its tag, so a recycled row
        // skips the lookups.
        if (rowView == null){
            rowView = inflater.inflate(R.layout.custom_row,null,true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textV = (TextView) rowView.findViewById(R.id.listText);
            viewHolder.imageV =  (ImageView) rowView.findViewById(R.id.listIcon);

            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();

        final Information obj =data.get(position);
        holder.textV.setText(obj.title);
        holder.imageV.setImageResource(obj.iconId);

        return rowView;
    }
}
