/*
 * Scans for Bluetooth beacons and keeps the shared near-me-now list in the application globals
 * current. onActivityCreated checks Bluetooth and location permission through verifyBluetooth.
 * Only on success does it bind the beacon manager, and the permission-grant callback binds it as
 * well. Once the service connects, a range notifier matches each detected beacon to the known site
 * beacons. It then adds or refreshes in-range entries, drops expired ones, sorts the list by
 * distance and sends a local broadcast. BeaconConsumer's context and service calls are delegated
 * to the host activity, and onDestroy unbinds.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.BeaconThumbnailListener;
import com.cyvotro.adelaide_zoo.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_zoo.helpers.NearMeNowToolAdapter;
import com.cyvotro.adelaide_zoo.item_models.SiteBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ArmaRssiFilter;

public class NearMeNowFragment
        extends Fragment
        implements BeaconThumbnailListener,
        BeaconConsumer {

    private static final String TAG = "NearMeNowFragment";
    /**
     * The action name is the class name plus a fixed suffix. The broadcast carries no extras, so
     * receivers have to read the counts from the globals themselves.
     */
    public static final String ACTION_UPDATE_NMN_COUNT_BROADCAST =
            (NearMeNowFragment.class.getName() + "UpdateNMNCount");
    /**
     * Request code matched in onRequestPermissionsResult to recognise the coarse-location request
     * made from the dialog in verifyBluetooth.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    // object references
    ApplicationGlobals appglobals;

    // beacon manager
    private BeaconManager beaconManager;

    // callback variables
    private Activity activity;
    private LoadPinboardTask.LoadPinboardInterface mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.near_me_now, container, false);

        // get application globals
        appglobals = (ApplicationGlobals) this.getActivity().getApplication();

        //get activity
        activity = this.getActivity();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only sends the count broadcast when the combined list exists; a null list means
        // near-me-now data has not been set up.
        if (appglobals.nearMeNowCombinedList != null) {
            updateNMNCountBroadcast();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Ranging starts only when verifyBluetooth reports support. If permission is still
        // pending, binding is left to onRequestPermissionsResult instead.
        if (verifyBluetooth(true)) beaconManager.bind(this);
    }

    /**
     * Returns appglobals.beaconSupportEnabled after updating it. Bluetooth off or a
     * RuntimeException sets it false, and permission granted (or pre-M) sets it true. When
     * permission is missing on M+, the flag is left unchanged and the dialog's dismissal triggers
     * the permission request. Toasts appear only when displayToast is true and the host is
     * MenuActivity or TrailActivationActivity.
     */
    public boolean verifyBluetooth(boolean displayToast) {
        // setup beacon manager
        try {
            beaconManager = BeaconManager.getInstanceForApplication(getActivity());
            if (!beaconManager.checkAvailability()) {
                appglobals.beaconSupportEnabled = false;
                if (displayToast && (activity instanceof MenuActivity || activity instanceof TrailActivationActivity)) {
                    Toast.makeText(getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_LONG).show();
                }
            } else {
                // check for location services
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 (M), coarse location is needed before beacons can be scanned, so
                    // support is enabled only once the permission is granted.
                    if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (displayToast) {
                            // explain to the user why we need location access
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.location_access_title));
                            builder.setMessage(getString(R.string.location_access_body));
                            builder.setPositiveButton(android.R.string.ok, null);
                            // The system permission prompt is requested only after the user
                            // dismisses this explanation, so the two dialogs never overlap.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            PERMISSION_REQUEST_COARSE_LOCATION);
                                }
                            });
                            builder.show();
                        }
                    } else {
                        appglobals.beaconSupportEnabled = true;
                    }
                } else {
                    appglobals.beaconSupportEnabled = true;
                }
            }
        } catch (RuntimeException e) {
            if (displayToast && (activity instanceof MenuActivity || activity instanceof TrailActivationActivity)) {
                Toast.makeText(getApplicationContext(), R.string.bluetoothLE_unavailable, Toast.LENGTH_LONG).show();
            }
            appglobals.beaconSupportEnabled = false;
        }
        return appglobals.beaconSupportEnabled;
    }

    @Override
    public void onBeaconServiceConnect() {
        // Scans run in 3000 ms cycles. The ARMA RSSI filter with speed 0.5 smooths the distance
        // estimates that the range and sort logic below rely on.
        beaconManager.setForegroundScanPeriod(3000L);
        BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);
        ArmaRssiFilter.setDEFAULT_ARMA_SPEED(0.5);
        // Earlier notifiers are cleared first so a rebind, for example after a permission grant,
        // does not register duplicate callbacks.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // Matching is skipped until site beacons are loaded, but the pruning and sorting
                // after this block still run on every callback.
                if (appglobals.siteBeaconList != null && beacons.size() > 0) {

                    Log.e(TAG, "Found " + beacons.size() + " beacons nearby");

                    SiteBeacon siteBeacon;
                    for (Beacon beacon: beacons){

                        // The lookup key is the three beacon identifiers joined and lower-cased,
                        // e.g. IDs "AB", "1" and "2" give "ab12", which must match the keys in
                        // siteBeaconList.
                        String index = (beacon.getId1().toString()+beacon.getId2().toString()+beacon.getId3().toString()).toLowerCase();
                        siteBeacon = appglobals.siteBeaconList.get(index);

                        if (siteBeacon != null){

                            if (siteBeacon.getName(getActivity(), appglobals).contains("Android")) {
                                Log.d("Catch", "Catch");
                            }
                            // need some way of capturing user location here to check distance

                            if (siteBeacon.isBeaconInRange(appglobals, beacon.getDistance())) {

                                //set last seen time stamp and distance of this beacon
                                siteBeacon.setTimestamp(System.currentTimeMillis());
                                siteBeacon.setDistance(beacon.getDistance());

                                // An activation beacon is forwarded to TrailActivationActivity
                                // when that is the host. The break then ends processing of the
                                // rest of this scan batch.
                                if (siteBeacon.isActivationBeacon) {

                                    if (getActivity() instanceof TrailActivationActivity) {
                                        if (getActivity() != null) {
                                            ((TrailActivationActivity)getActivity()).activateBeaconFound(siteBeacon.getActivationTrail());
                                        }
                                    }
                                    break;
                                } else {

                                    if (appglobals.offlineMode) {

                                        // In offline mode, a beacon without pinned data is
                                        // skipped.
                                        if (!(appglobals.offlineMode && siteBeacon.hasPinnedData(activity))) {
                                            continue;
                                        }
                                    }

                                    // add beacon to near me now list if it has content to show
                                    if (getActivity() != null) {
                                        // A beacon is listed only if it has a non-empty preview
                                        // URL or, offline, pinned data.
                                        if (!siteBeacon.getPreviewUrl().contentEquals("") || (appglobals.offlineMode && siteBeacon.hasPinnedData(activity))){
                                            // check not already in list
                                            boolean alreadyInList = false;
                                            // Duplicates are detected by display name, not by
                                            // identifier. A beacon already listed under the same
                                            // name has its timestamp and distance refreshed
                                            // instead of being added again.
                                            for (SiteBeacon b: appglobals.nearMeNowBeaconsList){
                                                if (!siteBeacon.getName(getApplicationContext(), appglobals).contentEquals(b.getName(getApplicationContext(), appglobals))){
                                                    continue;
                                                }
                                                alreadyInList = true;
                                                //update timestamp here instead
                                                b.setTimestamp(System.currentTimeMillis());
                                                b.setDistance(beacon.getDistance());
                                                break;
                                            }
                                            if (!alreadyInList){
                                                appglobals.nearMeNowBeaconsList.add(siteBeacon);
                                            }
                                        }
                                        // load custom preview thumbnail - if available
                                        siteBeacon.assignMyPreviewUrl(activity, appglobals, new OfflineHelpers(getActivity()));
                                    }
                                    // getActivity() returns null once the fragment is detached;
                                    // then list insertion and thumbnail loading were skipped and
                                    // only this is logged.
                                    if (getActivity() == null) {
                                        Log.e(TAG, "Catching null pointer as activity already closed after processing beacon");
                                    }
                                }
                            }
                        }
                    }
                }
                // Iterates a copy so that entries can be removed from nearMeNowBeaconsList without
                // modifying the list being looped over. This step assumes that list is non-null.
                ArrayList<SiteBeacon> siteBeaconToCancelArrayList = new ArrayList<>();
                for (SiteBeacon b : appglobals.nearMeNowBeaconsList) {
                    siteBeaconToCancelArrayList.add(b);
                }
                for (SiteBeacon b : siteBeaconToCancelArrayList) {
                    if (!b.retainBeacon()) {
                        appglobals.nearMeNowBeaconsList.remove(b);
                    }
                }
                // Sorted ascending by last distance, so the nearest beacon comes first; e.g.
                // distances 4.2, 0.8 and 2.5 order as 0.8, 2.5, 4.2.
                Collections.sort(appglobals.nearMeNowBeaconsList, new Comparator<SiteBeacon>() {
                    @Override
                    public int compare(SiteBeacon lhs, SiteBeacon rhs) {
                        return Double.compare(lhs.getDistance(), rhs.getDistance());
                    }
                });
                updateNMNCountBroadcast();
            }

        });

        try {
            // A region with all-null identifiers matches every beacon, so ranging covers all
            // beacons in range; filtering happens in the notifier above.
            beaconManager.startRangingBeaconsInRegion(new Region("TopicMenuRanging", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    private void updateNMNCountBroadcast() {
        Intent intent = new Intent(ACTION_UPDATE_NMN_COUNT_BROADCAST);
        // Sent through LocalBroadcastManager, so it stays inside this app's process.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * BeaconConsumer expects Context-style methods that a Fragment lacks. This one and the two
     * bind methods below pass through to the host activity and fail if it is detached.
     */
    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return getActivity().bindService(intent, serviceConnection, i);
    }

    /**
     * The string argument is not used. The grid in the host activity's layout is rebuilt from the
     * current combined list whenever a thumbnail task finishes.
     */
    @Override
    public void beaconThumbnailTaskComplete(String s) {
        if (getActivity() != null) {
            GridView gridBeacon = (GridView) getActivity().findViewById(R.id.gridNMNTool);
            if (gridBeacon != null) {
                gridBeacon.setAdapter(new NearMeNowToolAdapter(getActivity(), appglobals.nearMeNowCombinedList));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // Only the first grant result is checked, matching the single permission that was
                // requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    appglobals.beaconSupportEnabled = true;
                    appglobals.nearMeNowBeaconsList = new ArrayList<>();
                    appglobals.nearMeNowCombinedList = new ArrayList<>();
                    appglobals.nearMeNowGeoList = new ArrayList<>();
                    // The three near-me-now lists are reset to empty before binding, so ranging
                    // starts from a clean state; this bind also reaches onBeaconServiceConnect.
                    beaconManager.bind(this);

                } else {
                    // On denial, beacon support stays off and the manager is not bound; the dialog
                    // only explains the outcome.
                    appglobals.beaconSupportEnabled = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.location_access_denied_title));
                    builder.setMessage(getString(R.string.location_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps an activity already set by onCreateView; otherwise the attached context is used as
        // the activity.
        if (activity == null) {
            activity = (Activity) context;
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
        // LoadPinboardInterface.
        if (!(activity instanceof LoadPinboardTask.LoadPinboardInterface)) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoadPinboardTask.LoadPinboardInterface");
        }
        mCallback = (LoadPinboardTask.LoadPinboardInterface) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appglobals.nearMeNowCombinedList != null) {
            updateNMNCountBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bound in onActivityCreated or on the permission grant; ranging for this screen ends here.
        if (beaconManager != null) beaconManager.unbind(this);
    }

}
