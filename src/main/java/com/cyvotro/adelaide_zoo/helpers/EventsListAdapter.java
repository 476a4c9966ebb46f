/*
 * Adapter that renders ElockerItem rows, each with a heading, optional status, status text, time
 * and duration lines, and a preview image. The constructor sorts the caller's list in place.
 * getView and getCount both read that list directly rather than the adapter's own storage. Each
 * optional line starts hidden and is shown only when the item's event template data gives a
 * non-empty value.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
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
import java.util.Collections;

public class EventsListAdapter extends ArrayAdapter<String> {

    Context context;
    ArrayList<ElockerItem> listItems;
    private ApplicationGlobals appglobals;

    public EventsListAdapter(Context context, ArrayList<ElockerItem> listItems) {

        super(context, R.layout.event_item_row_layout);
        this.context = context;
        this.listItems = listItems;

        // This sorts the passed list itself, not a copy, so the caller sees the new order, which
        // ElockerItem's compareTo decides.
        Collections.sort(this.listItems);

        // The cast fails unless the application object is an ApplicationGlobals, which supplies
        // the offline flag and the placeholder icons.
        this.appglobals = (ApplicationGlobals) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.event_item_row_layout, parent, false);

        TextView headingView = (TextView) rowView.findViewById(R.id.txtEventHeading);
        TextView statusView = (TextView) rowView.findViewById(R.id.txtStatus);
        // All four optional lines start GONE because a new row is inflated on each call; only the
        // checks below make them visible.
        statusView.setVisibility(View.GONE);

        TextView statusTextView = (TextView) rowView.findViewById(R.id.txtStatusText);
        statusTextView.setVisibility(View.GONE);

        TextView timeView = (TextView) rowView.findViewById(R.id.txtEventTime);
        timeView.setVisibility(View.GONE);

        TextView durationView = (TextView) rowView.findViewById(R.id.txtEventDuration);
        durationView.setVisibility(View.GONE);

        ImageView previewView = (ImageView) rowView.findViewById(R.id.imagePreview);

        if (listItems != null) {
            ElockerItem item = listItems.get(position);
            headingView.setText(item.getName());

            if (item.eventTemplateData != null) {

                // A non-empty template name replaces the item name set just above.
                if (!item.eventTemplateData.getName().isEmpty()) {
                    headingView.setText(item.eventTemplateData.getName());
                }

                if (!item.eventTemplateData.getStatus(context).isEmpty()) {
                    statusView.setText(item.eventTemplateData.getStatus(context));
                    statusView.setVisibility(View.VISIBLE);
                }

                if (!item.eventTemplateData.getStatusText().isEmpty()) {
                    statusTextView.setText(item.eventTemplateData.getStatusText());
                    statusTextView.setVisibility(View.VISIBLE);
                }

                // Emptiness is tested with getTime(false) but the text shown comes from
                // getTime(true); the duration check below follows the same pattern.
                if (!item.eventTemplateData.getTime(false).isEmpty()) {
                    timeView.setText(item.eventTemplateData.getTime(true));
                    timeView.setVisibility(View.VISIBLE);
                }

                if (!item.eventTemplateData.getDuration(false).isEmpty()) {
                    durationView.setText(item.eventTemplateData.getDuration(true));
                    durationView.setVisibility(View.VISIBLE);
                }
            }

            if (!item.getPreviewUrl().isEmpty()) {

                // Offline mode loads the item's local preview copy instead of the URL. Both paths
                // show the name-based placeholder icon while loading, then fit and centre-crop the
                // image into the view.
                if (appglobals.offlineMode) {
                    Picasso.with(context)
                            .load(item.getLocalPreviewLocation(context))
                            .placeholder(appglobals.getIconTypeResourceID(item.getName()))
                            .fit()
                            .centerCrop()
                            .into(previewView);

                } else {
                    // Online mode default
                    Picasso.with(context)
                            .load(item.getPreviewUrl())
                            .placeholder(appglobals.getIconTypeResourceID(item.getName()))
                            .fit()
                            .centerCrop()
                            .into(previewView);
                }
            }
        }

        return (rowView);
    }

    @Override
    public int getCount() {
        // The count comes from listItems, since no items are passed to super. A null listItems
        // therefore throws a NullPointerException here.
        return listItems.size();
    }
}
