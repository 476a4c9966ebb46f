/*
 * Fills a grid with a mix of GeoLocation and SiteBeacon items, each shown as a name and a
 * thumbnail loaded by Picasso. For each position, the type is tested in
 * appglobals.nearMeNowCombinedList while the model is cast from localNearMeNowList, so the two
 * lists must hold the same type at each index. The image comes from a local preview in offline
 * mode and from the thumbnail URL otherwise.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NearMeNowToolAdapter extends BaseAdapter {

    private static final String TAG = "NearMeNowAdapter";

    Context context;
    /**
     * Held by reference; getCount and getView read it on every call.
     */
    ArrayList<Object> localNearMeNowList;
    ApplicationGlobals appglobals;

    public NearMeNowToolAdapter(Context context, ArrayList<Object> localNearMeNowList) {
        super();

        this.context = context;
        appglobals = ((ApplicationGlobals) context.getApplicationContext());
        this.localNearMeNowList = localNearMeNowList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no cells are drawn.
        if (localNearMeNowList == null)
            return 0;
        return localNearMeNowList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a missing convertView is inflated; a recycled cell keeps its views and is rebound
        // below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.near_me_now_tool_grid_item, null);
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.text_name);
        ImageView imageThumb = (ImageView) convertView.findViewById(R.id.image_thumb);
        // A recycled cell drops its earlier picture and pending load; an item without one shows the
        // placeholder.
        Picasso.with(context).cancelRequest(imageThumb);
        imageThumb.setImageResource(R.drawable.icon_unknown);

        // 21 support rounded corners
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clips the thumbnail to its view outline, so the image takes the outline's shape.
            imageThumb.setClipToOutline(true);
        }

        // check whether the current item is a geo location or a site beacon
        if (appglobals.nearMeNowCombinedList.get(position) instanceof GeoLocation) {
            GeoLocation model = ((GeoLocation) localNearMeNowList.get(position));
            txtName.setText(model.getName());
            txtName.setSelected(true);

            // Offline, the local preview is loaded without being checked for an empty value.
            if (appglobals.offlineMode) {

                Picasso.with(context)
                        .load(model.getLocalPreviewUrl())
                        .placeholder(R.drawable.icon_unknown)
                        .fit()
                        .centerCrop()
                        .into(imageThumb);
            }
            else {
                // An empty thumbnail URL skips the load, so the cell keeps the icon_unknown image
                // set above.
                String thumbUrl = model.getThumbnailUrl();
                if (!"".equals(thumbUrl)) {
                    Picasso.with(context)
                            .load(thumbUrl)
                            .placeholder(R.drawable.icon_unknown)
                            .fit()
                            .centerCrop()
                            .into(imageThumb);
                }
            }
        }
        // Beacon cells also show icon_empty_pinboard when a load fails, which location cells do
        // not.
        if (appglobals.nearMeNowCombinedList.get(position) instanceof SiteBeacon) {
            SiteBeacon beacon = ((SiteBeacon) localNearMeNowList.get(position));
            txtName.setText(beacon.getName(context, appglobals));
            txtName.setSelected(true);
            if (appglobals.offlineMode) {
                // String.valueOf turns a null preview location into the text "null", so only an
                // empty string skips the load here.
                if (!"".equals(String.valueOf(beacon.getLocalPreviewUrl()))) {
                    Picasso.with(context)
                            .load(beacon.getLocalPreviewUrl())
                            .error(R.drawable.icon_empty_pinboard)
                            .placeholder(R.drawable.icon_unknown)
                            .fit()
                            .centerCrop()
                            .into(imageThumb);
                }
            }


            else {
                String thumbUrl = beacon.getThumbnailUrl();
                // As for locations, an empty URL leaves the placeholder icon in place.
                if (!"".equals(thumbUrl)) {
                    Picasso.with(context)
                            .load(thumbUrl)
                            .error(R.drawable.icon_empty_pinboard)
                            .placeholder(R.drawable.icon_unknown)
                            .fit()
                            .centerCrop()
                            .into(imageThumb);
                }
            }
        }

        return convertView;
    }
}
