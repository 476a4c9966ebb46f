/*
 * Shows the near-me-now count and a grid of nearby beacons and geo-locations, read from the
 * combined list in the application globals. onCreateView sets the count from that list's size.
 * onActivityCreated finds the count label and grid in the host activity's layout, then attaches an
 * adapter over the same list. A grid tap resolves the item by its position in that list. Offline
 * it loads the item's content from the local database and opens the next screen directly; online
 * it asks the host activity to load the pinboard.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.helpers.NearMeNowToolAdapter;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;
import com.cyvotro.adelaide_zoo.item_models.TopicOrBeaconOrGeoLocationArrayObject;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

public class NearMeNowToolFragment
        extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "NearMeNowToolFragment";

    // global objects
    ApplicationGlobals appglobals;

    //callback variables
    private Activity activity;
    private LoadPinboardTask.LoadPinboardInterface mCallback;

    // view object references
    protected static GridView gridBeacon;
    /**
     * These view references are static, so they are shared across all instances and point to the
     * views of the most recently created one.
     */
    protected static TextView textToolFragmentBeaconCount;
    protected static TextView textToolMenuBeaconCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.near_me_now_tool, container, false);

        // get application globals
        appglobals = (ApplicationGlobals) this.getActivity().getApplication();

        //get activity
        activity = this.getActivity();

        // The count shows the combined list size as text, e.g. three items display "3". The label
        // is left untouched when the list is null.
        if (appglobals.nearMeNowCombinedList != null) {
            textToolFragmentBeaconCount = (TextView) view.findViewById(R.id.textToolFragmentNMNCount);
            textToolFragmentBeaconCount.setText(String.valueOf(appglobals.nearMeNowCombinedList.size()));
        }

        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // This label and the grid are looked up in the host activity's layout, not in this
        // fragment's view, so the host must contain both IDs.
        textToolMenuBeaconCount = (TextView) getActivity().findViewById(R.id.textToolMenuNMNCount);
        textToolMenuBeaconCount.setOnClickListener(this);

        gridBeacon = (GridView)getActivity().findViewById(R.id.gridNMNTool);
        gridBeacon.setVisibility(GridView.VISIBLE);
        // The adapter wraps the shared combined list, so grid positions line up with the list
        // indexes used in onItemClick.
        gridBeacon.setAdapter(new NearMeNowToolAdapter(getActivity(), appglobals.nearMeNowCombinedList));
        gridBeacon.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //if loader task already in progress, don't do anything on click
        if (getActivity().findViewById(R.id.pinboard_progress).getVisibility() == View.VISIBLE) {
            return;
        }

        // Both branches read the combined list at the tapped position and rely on the grid's
        // adapter being built on that same list.
        if (parent.getId() == R.id.gridNMNTool) {
            if (appglobals.offlineMode) {
                // offline mode get data from db
                TopicOrBeaconOrGeoLocationArrayObject arrayObject = new TopicOrBeaconOrGeoLocationArrayObject();

                Object object = appglobals.nearMeNowCombinedList.get(position);
                if (object instanceof SiteBeacon){

                    // Offline, a beacon's items are loaded by beacon ID and shown under its name.
                    // Topic ID 0 marks the selection as a non-topic item before the "beacon"
                    // screen opens.
                    SiteBeacon b = (SiteBeacon)object;
                    ((NavDrawerBaseActivity) getActivity()).selectedTopicName = b.getName(appglobals.getContext(), appglobals);
                    ((NavDrawerBaseActivity) getActivity()).selectedTopicID = 0;
                    ((NavDrawerBaseActivity) getActivity()).eLockerItemsList = arrayObject.loadBeaconElockerItemArray(appglobals.getContext(), b.getBeaconId());
                    ((NavDrawerBaseActivity) getActivity()).openNextActivity("beacon");
                } else if (object instanceof GeoLocation){

                    // Geo-locations are loaded by their location ID converted to a string, then
                    // opened as "geo_location".
                    GeoLocation g = (GeoLocation)object;
                    ((NavDrawerBaseActivity) getActivity()).selectedTopicName = g.getName();
                    ((NavDrawerBaseActivity) getActivity()).selectedTopicID = 0;
                    ((NavDrawerBaseActivity) getActivity()).eLockerItemsList = arrayObject.loadGeoLocationElockerItemArray(appglobals.getContext(), String.valueOf(g.getLocation_id()));
                    ((NavDrawerBaseActivity) getActivity()).openNextActivity("geo_location");
                }
            } else {

                // load pinboard data via callback to activity
                Object object = appglobals.nearMeNowCombinedList.get(position);
                // Online, the whole list object is passed to the host's loadPinboard under
                // "nmnItem", with both numeric arguments set to 0.
                mCallback.loadPinboard("nmnItem", 0, 0, object);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps an activity already set by onCreateView; otherwise the attached context is used as
        // the activity.
        if (activity == null){
            activity = (Activity)context;
        }
        try {
            mCallback = (LoadPinboardTask.LoadPinboardInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoadPinboardInterface");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either attach overload throws ClassCastException when the host does not implement
        // LoadPinboardInterface, which onItemClick's online branch depends on.
        if (!(activity instanceof LoadPinboardTask.LoadPinboardInterface)) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoadPinboardTask.LoadPinboardInterface");
        }
        mCallback = (LoadPinboardTask.LoadPinboardInterface) activity;
    }

}
