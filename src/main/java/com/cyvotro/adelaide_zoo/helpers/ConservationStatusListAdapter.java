/*
 * Array adapter that builds one row per entry, pairing the label in itemName with the image
 * resource in imgId at the same position. One row can get a highlighted background: the row at
 * position conservationStatusValueId minus one, so that id is treated as one-based.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.R;

public class ConservationStatusListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] itemName;
    private final Integer[] imgId;
    /**
     * One-based index of the row to highlight. A value of 0, or one greater than the row count,
     * highlights no row.
     */
    private final int conservationStatusValueId;

    /**
     * The row count comes from itemName, so imgId needs at least as many entries or getView fails
     * at the image lookup.
     */
    public ConservationStatusListAdapter(Activity context, String[] itemName, Integer[] imgId, int conservationStatusValueId) {
        super(context, R.layout.conservation_list_item, itemName);

        this.context = context;
        this.itemName = itemName;
        this.imgId = imgId;
        this.conservationStatusValueId = conservationStatusValueId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view argument is ignored.
        View rowView = inflater.inflate(R.layout.conservation_list_item, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.textConservationStatus);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageConservationStatus);

        // Highlight accessed conservation status background
        if(position == (conservationStatusValueId - 1)) {
            LinearLayout layoutConservationListItem = (LinearLayout)rowView.findViewById(R.id.layoutConservationListItem);
            layoutConservationListItem.setBackgroundResource(R.color.conservation_status_list_background);
        }
        
        txtTitle.setText(itemName[position]);
        imageView.setImageResource(imgId[position]);
		return rowView;
    };
}
