/*
 * Binds ElockerItem entries to pinboard rows that show a heading, an optional summary and a
 * preview image. A flag fixed at construction picks between the beacon row layout and the regular
 * one, and beacon rows never get a summary. The heading comes from the template title when it is
 * non-empty and from the item name otherwise. The preview is loaded with Picasso from a local copy
 * in offline mode or from the remote URL otherwise.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PinboardListAdapter extends ArrayAdapter<String> {

    Context context;
    ArrayList<ElockerItem> itemsList = null;
    private ApplicationGlobals appglobals;
    /**
     * Fixed for the adapter's lifetime; it chooses the row layout and whether summaries are
     * filled.
     */
    boolean isBeaconPinboard = false;

    public PinboardListAdapter(Context context, ArrayList<ElockerItem> itemsList, boolean isBeaconPinboard) {
        // ArrayAdapter gets no data; the item count comes from the overridden getCount.
        super(context, R.layout.pinboard_item_row_layout);
        this.context = context;
        appglobals = ((ApplicationGlobals)context.getApplicationContext());
        this.isBeaconPinboard = isBeaconPinboard;
        this.itemsList = itemsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and convertView is not reused, so beacon and regular
        // layouts are never mixed.
        View row;

        if (isBeaconPinboard) {
            row = inflater.inflate(R.layout.pinboard_beacon_item_row_layout, parent, false);
        }
        else {
            row = inflater.inflate(R.layout.pinboard_item_row_layout, parent, false);
        }

        TextView txtHeading = (TextView) row.findViewById(R.id.txtHeading);

        ImageView imageView = (ImageView) row.findViewById(R.id.imagePreview);

        if (itemsList != null) {

            ElockerItem thisItem = itemsList.get(position);

            // The name is set first, so the heading has text even when templateData is null or its
            // title is empty.
            txtHeading.setText(thisItem.getName());

            if (thisItem.templateData != null) {

                if (!thisItem.templateData.getTitle().isEmpty()) {
                    txtHeading.setText(thisItem.templateData.getTitle());
                }

                if (isBeaconPinboard == false) {
                    // The summary view is made visible only when there is text, so rows without
                    // one keep the layout's own visibility.
                    if (!thisItem.templateData.getSummary().isEmpty()) {
                        TextView txtSummary = (TextView) row.findViewById(R.id.txtSummary);
                        txtSummary.setText(thisItem.templateData.getSummary());
                        txtSummary.setVisibility(View.VISIBLE);
                    }
                }
            }

            txtHeading.setSelected(true);

            // An empty preview URL skips both loads, even offline, where the local location would
            // otherwise be used.
            if (!thisItem.getPreviewUrl().isEmpty()) {

                if (appglobals.offlineMode) {

                    Picasso.with(context)
                            .load(thisItem.getLocalPreviewLocation(context))
                            .placeholder(appglobals.getIconTypeResourceID(thisItem.getName()))
                            .fit()
                            .centerCrop()
                            .into(imageView);
                }
                else {
                    Picasso.with(context)
                            .load(thisItem.getPreviewUrl())
                            .placeholder(appglobals.getIconTypeResourceID(thisItem.getName()))
                            .fit()
                            .centerCrop()
                            .into(imageView);
                }
            }

            // From API 21 the item container is clipped to its outline, giving the row that
            // outline's shape.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                row.findViewById(R.id.layoutItem).setClipToOutline(true);
            }
        }

        return row;
    }

    @Override
    public int getCount() {
        // Reads itemsList directly, so the list must be set before the view asks for its count.
        return itemsList.size();
    }

}
