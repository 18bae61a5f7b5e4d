/*
 * Renders each entry name of the custom file dialog list as a CheckedTextView whose look follows
 * the open mode: checkboxes for MULTILOAD, radio buttons for SELFOLDER and a blue text highlight
 * otherwise. Selection state is read from the hosting FileDialogActivity each time a row is bound,
 * so the adapter keeps no selection of its own and changes in the activity show once rows are
 * bound again.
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

public class FileDialogAdapter extends ArrayAdapter<String>{
	private Context mCtx;
    private ArrayList<String> items;
    /**
     * One of FileDialog's open-mode codes, fixed for the adapter's lifetime; it chooses both the
     * inflated layout and the marker style.
     */
    private int openMode = 0;
    private FileDialogActivity fdact;

    public FileDialogAdapter(Context ctx, int resourceId,
                            ArrayList<String> items,
                            int openmode) {
        super(ctx, resourceId, items);
        mCtx = ctx;
        this.items = items;
        openMode = openmode;
        // The context must be a FileDialogActivity; any other context fails here with
        // ClassCastException.
        fdact = (FileDialogActivity) ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;
    	// Rows are inflated once and then recycled, and the ViewHolder kept in the tag avoids
    	// repeating findViewById.
    	if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            if (openMode == FileDialog.MULTILOAD) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
            } else {
                convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            }
            holder = new ViewHolder();
            holder.ctvTitle = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            holder.ctvTitle.setTextColor(Color.BLACK);

            if (openMode == FileDialog.SELFOLDER) {
                holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
            }
            else if (openMode == FileDialog.MULTILOAD) {
                holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
            } else {
            	holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
            }

            convertView.setBackgroundColor(Color.WHITE);
            convertView.setMinimumHeight(80);
            convertView.setTag(holder);

    	} else {
            holder = (ViewHolder) convertView.getTag();
    	}
        // The marker and color are set on every bind, including the off and black cases, so a
        // recycled row never keeps the state of the entry it showed before.
        String title = items.get(position);

        if (openMode == FileDialog.MULTILOAD) {
            // A row is checked when its title equals any name in the activity's multi-selection
            // list, e.g. with "a.txt" and "b.txt" selected, row "b.txt" gets the checked box.
            if (fdact.getListNameArrayList().size() > 0) {
                boolean settrue = false;
                for (int i = 0 ; i < fdact.getListNameArrayList().size(); i++) {
                    if ( fdact.getListNameArrayList().get(i).equals(title)) {
                        holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                        settrue = true;
                        break;
                    }
                }
                if (!settrue) {
                    holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                }
            } else {
                holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
            }
        } else if (openMode == FileDialog.SELFOLDER) {
            if (fdact.getListName().equals(title)) {
                holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_on_background);
            } else {
                holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
            }
        } else {
            // Single-choice modes compare the row against the one selected name.
            if (fdact.getListName().equals(title)) {
                holder.ctvTitle.setTextColor(Color.BLUE);
            } else {
                holder.ctvTitle.setTextColor(Color.BLACK);
            }
        }
        holder.ctvTitle.setText(title);

        return convertView;
    }

    static class ViewHolder  {
        CheckedTextView ctvTitle;
    }
}
