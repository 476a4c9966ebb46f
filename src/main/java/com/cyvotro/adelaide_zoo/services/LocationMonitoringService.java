/*
 * Runs as a started Android service that connects a Google Play Services location client and turns
 * each fix into a distance-sorted list of nearby map locations for the UI. onStartCommand builds
 * the client and a shared LocationRequest. Once onConnected finds a location permission, it
 * registers MyLocationListener, whose onLocationChanged rebuilds
 * ApplicationGlobals.nearMeNowGeoList and sends two local broadcasts. The client, request,
 * listener and last fix are static, so the static interval switches can retune the live
 * registration from outside the service, but they need onStartCommand to have created the request
 * first.
 */
package com.cyvotro.adelaide_zoo.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.cyvotro.adelaide_zoo.NearMeNowFragment;
import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.item_models.MapData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationMonitoringService extends Service implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LocationMonitoringService.class.getSimpleName();

    static GoogleApiClient mLocationClient;

    public static LocationRequest mLocationRequest;
    /**
     * Intervals are in milliseconds: the geolocation mode asks for a fix about every 10 s, the map
     * mode about every 4 s.
     */
    private static final int GEOLOCATION_GPS_FASTEST_INTERVAL = 10000;
    private static final int GEOLOCATION_GPS_UPDATE_INTERVAL = 10000;
    private static final int MAP_GPS_FASTEST_INTERVAL = 4000;
    private static final int MAP_GPS_UPDATE_INTERVAL = 4000;
    /**
     * Smallest displacement in metres for each mode; 0 sets no minimum distance. These are public
     * and mutable, and are read only when a switch method runs.
     */
    public static int mapMinTravelDistanceTrigger = 0;
    public static int geoLocationMinTravelDistanceTrigger = 0;


    /**
     * Built from the class name with no separator, giving
     * com.cyvotro.adelaide_zoo.services.LocationMonitoringServiceLocationBroadcast.
     */
    public static final String ACTION_LOCATION_UPDATED_BROADCAST =
            LocationMonitoringService.class.getName() + "LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    ApplicationGlobals appglobals;

    OfflineHelpers offlineHelpers;

    public static Location lastKnownLocation;

    //OnLocationChanged listener
    public static MyLocationListener listener;
    public static boolean locationIntervalSlowest;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand called in service");
        // A fresh request is made on each start, and the switch methods mutate this same object,
        // so calling them before the first start throws a NullPointerException.
        mLocationRequest = new LocationRequest();
        appglobals = (ApplicationGlobals) getApplicationContext();

        offlineHelpers = new OfflineHelpers(this);

        // A second start replaces the earlier client.
        releaseLocationClient();

        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();



        // Passes false because no listener is registered yet; onConnected later registers the
        // listener with these slow settings.
        setSlowestLocationUpdates(false);
        mLocationClient.connect();

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and builds a new client.
        return (Service.START_STICKY);
    }

    //Implement GoogleAPI interfaces
    @Override
    public void onConnected(Bundle bundle) {

        // Updates are requested only if fine or coarse permission is granted; otherwise the client
        // stays connected but no updates are requested.
        if( ActivityCompat.checkSelfPermission( this,  android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED){

            Log.d(TAG, "== Error On onConnected() Permission not granted");
            //Permission not granted by user so cancel the further execution.
            return;
        }

        // Held statically so the switch methods and releaseLocationClient can remove and re-add
        // this same listener.
        listener = new MyLocationListener();
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, listener);

        Log.d(TAG, "Connected to Google API");
    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");
    }

    private void sendLatLongToUI(String latitude, String longitude) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATED_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * Sends the update action with no coordinates, so a receiver that needs the position must read
     * the static lastKnownLocation.
     */
    private void sendLatLongToUI() {
        Intent intent = new Intent(ACTION_LOCATION_UPDATED_BROADCAST);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Switches the shared request to map mode, with a 4 s interval and high accuracy. With
     * reregisterLocListener true and a listener present, the listener is removed before the change
     * and re-added after it. With false, only the request object changes, which is what
     * onStartCommand needs before connecting.
     */
    public static void setFastestLocationUpdates(boolean reregisterLocListener){

        Log.d(TAG, "Updating location updates to FASTEST interval");

        if (reregisterLocListener){
            if( listener != null)
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, listener);
        }

        mLocationRequest.setInterval(MAP_GPS_UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(MAP_GPS_FASTEST_INTERVAL);
        mLocationRequest.setSmallestDisplacement(mapMinTravelDistanceTrigger);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (reregisterLocListener){
            if( listener != null)
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, listener);
        }

        locationIntervalSlowest = false;
    }



    /**
     * Mirrors setFastestLocationUpdates for the geolocation mode, with a 10 s interval and
     * balanced power accuracy, and uses the same remove-then-re-add order.
     */
    public static void setSlowestLocationUpdates(boolean reregisterLocListener){

        Log.d(TAG, "Updating location updates to SLOWEST interval");

        if (reregisterLocListener){
            if( listener != null)
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, listener);
        }

        mLocationRequest.setInterval(GEOLOCATION_GPS_UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(GEOLOCATION_GPS_FASTEST_INTERVAL);
        mLocationRequest.setSmallestDisplacement(geoLocationMinTravelDistanceTrigger); // only update when user moves significantly
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); // do we need greater accuracy?

        if (reregisterLocListener){
            if( listener != null)
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, listener);
        }

        locationIntervalSlowest = true;
    }






    /**
     * Stops the client's updates, which were requested only once it connected with permission, and
     * disconnects it.
     */
    private static void releaseLocationClient() {
        if (mLocationClient != null) {
            if (listener != null && mLocationClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, listener);
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "SERVICE DESTROY");
        releaseLocationClient();
        // Cleared after release so later switch calls skip re-registering on the disconnected
        // client.
        listener=null;
        super.onDestroy();
    }

    public class MyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location loc)
        {
            // appglobals is set only in onStartCommand, so any fix that arrives while it is null
            // is ignored.
            if (appglobals != null){


                Log.d( TAG, "Location changed" );

                if( loc != null )
                {
                    // The fix is kept statically. The globals list is then replaced rather than
                    // cleared, so locations that have left range drop out on every fix.
                    lastKnownLocation = loc;

                    // UPDATE NEAR ME NOW LIST
                    // Clear our near me now list. This holds the geoLocations within range of the user.
                    appglobals.nearMeNowGeoList = new ArrayList<GeoLocation>();


                    // Iterate through GeoLocation list and check those within unlock range
                    for (GeoLocation geoLocation : MapData.geoLocationList) {
                        if (geoLocation.isInGeoRange(loc)) {
                            Log.d(TAG, "Within geoLocation of beacon");
                            // store this geoLocation in our near me now list



                            if( geoLocation.getThumbnailUrl().isEmpty() && !geoLocation.pinnedDataChecked){
                                // A preview is assigned only to an in-range location whose
                                // thumbnail URL is empty and whose pinnedDataChecked flag is still
                                // false.
                                geoLocation.assignMyPreviewUrl(LocationMonitoringService.this, appglobals, offlineHelpers);
                            }

                            appglobals.nearMeNowGeoList.add(geoLocation);
                        }
                    }


                    // Order the list in order of distance from user. Closest displays first
                    Collections.sort(appglobals.nearMeNowGeoList, new Comparator<GeoLocation>() {
                        @Override
                        public int compare(GeoLocation geoLocation, GeoLocation geoLocation2) {

                            // Sorts ascending by getDistance, nearest first. For distances 40.0
                            // and 12.5 compare returns a positive value, so 12.5 is placed first.
                            return Double.compare(geoLocation.getDistance(), geoLocation2.getDistance());
                        }
                    });

                    // Both broadcasts go out only after the list is rebuilt and sorted, so any
                    // receiver reading it sees the final order.
                    sendLatLongToUI();



                    updateNMNCountBroadcast();
                }
            }
        }
    }



    private void updateNMNCountBroadcast(){

        // Carries no extras, so the count has to come from appglobals.nearMeNowGeoList.
        Intent intent = new Intent(NearMeNowFragment.ACTION_UPDATE_NMN_COUNT_BROADCAST);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }






    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }
}
