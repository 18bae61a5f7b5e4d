/*
 * Supplies a grid with one cell per GridViewItem in an in-memory list, which addItem fills in
 * insertion order. getView reuses a recycled cell or inflates gridview_list_item, shows the item's
 * bitmap, and passes taps on the cell to the GridActivity instance from getInstance() with the
 * cell's position.
 */
package com.calnovia.mfcm.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calnovia.mfcm.R;
import com.calnovia.mfcm.activity.GridActivity;

import java.util.ArrayList;

public class GridViewAdapter_bk extends BaseAdapter {

    ArrayList<GridViewItem> items = new ArrayList<GridViewItem>();

    @Override
    public int getCount() { return items.size(); }

    /**
     * Only appends. Nothing here tells the grid to redraw, so a caller that adds items after the
     * grid is shown needs notifyDataSetChanged.
     */
    public void addItem(GridViewItem item) {
        items.add(item);
    }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        Context context = viewGroup.getContext();
        final GridViewItem listViewItem = items.get(position);

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gridview_list_item, viewGroup, false);
        }else{
            View view = new View(context);
            view = convertView;
        }

        // Recycled views must also show the bitmap of the current item
        ImageView imageView = convertView.findViewById(R.id.imageView);
        imageView.setImageBitmap(listViewItem.getBitmap());

        // A fresh listener is set on every bind, so a recycled cell reports the position it now
        // shows, not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridActivity.getInstance().onImageClicked(position);
            }
        });

        return convertView;
    }
}
