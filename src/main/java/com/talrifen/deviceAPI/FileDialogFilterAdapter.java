/*
 * Renders the filter choices of the custom file dialog as single-choice rows. The entry equal to
 * the hosting FileDialogActivity's current filter string is shown in blue and the rest in black.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class FileDialogFilterAdapter extends ArrayAdapter<String>{
    private Context mCtx;
    private ArrayList<String> items;
    private FileDialogActivity fdact;

    public FileDialogFilterAdapter(Context ctx, int resourceId,
                            ArrayList<String> items) {
        super(ctx, resourceId, items);
        mCtx = ctx;
        this.items = items;
        // The context must be a FileDialogActivity; any other context fails here with
        // ClassCastException.
        fdact = (FileDialogActivity) ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated once and then recycled through the ViewHolder kept in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            holder = new ViewHolder();
            holder.ctvTitle = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
            holder.ctvTitle.setTextColor(Color.BLACK);

            convertView.setBackgroundColor(Color.WHITE);
            convertView.setMinimumHeight(80);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String title = items.get(position);
        // The color is set in both branches so a recycled row loses an earlier highlight. The
        // comparison is exact string equality, so "*.txt" matches only an identical entry.
        if ( fdact.getStrFilterList().equals(title)) {
            holder.ctvTitle.setTextColor(Color.BLUE);
        } else {
            holder.ctvTitle.setTextColor(Color.BLACK);
        }
        holder.ctvTitle.setText(items.get(position));
        return convertView;
    }

    static class ViewHolder  {
        CheckedTextView ctvTitle;
    }
}
