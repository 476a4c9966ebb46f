/*
 * Shows the beacons in appglobals.nearMeNowBeaconsList as grid cells that each hold a beacon's
 * name. Both the count and each cell are read from that shared list on every call, so the grid
 * reflects whatever the application object holds when it is redrawn.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;

import java.util.ArrayList;

public class NearMeNowAdapter extends BaseAdapter {

    private static final String TAG = "NearMeNowAdapter";

    Context context;
    protected ApplicationGlobals appglobals;

    public NearMeNowAdapter(Context context, ArrayList<SiteBeacon> localNearMeNowList) {
        super();

        this.context = context;
        appglobals = ((ApplicationGlobals) context.getApplicationContext());
    }

    @Override
    public int getCount() {
        // A null shared list counts as empty, so the grid draws no cells.
        if (appglobals.nearMeNowBeaconsList == null)
            return 0;
        return appglobals.nearMeNowBeaconsList.size();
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
        // A view is inflated once and a recycled convertView is bound to this position's name.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.near_me_now_grid_item, null);
        }
        TextView txtName = (TextView) convertView.findViewById(R.id.text_name);
        ImageView imageThumb = (ImageView) convertView.findViewById(R.id.image_thumb);

        txtName.setText(appglobals.nearMeNowBeaconsList.get(position).getName(context, appglobals));
        // Selecting the label lets a marquee ellipsize, if the layout sets one, scroll a long
        // name.
        txtName.setSelected(true);
        return convertView;
    }
}
