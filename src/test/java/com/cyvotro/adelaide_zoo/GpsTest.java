/*
 * Feeds positions straight to the service's listener and checks what follows:
 * ApplicationGlobals.nearMeNowGeoList holds the locations in range, nearest first, with thumbnails
 * filled in later, and the menu badge shows their count. MapActivity and MenuActivity each set the
 * static location request interval when opened. The second test calls isInGeoRange directly on
 * location 101 from MapData.
 */
package com.cyvotro.adelaide_zoo;

import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.GeoLocation;
import com.cyvotro.adelaide_zoo.services.LocationMonitoringService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GPS near me now: fixes fed to the service as Play services would, the badge, the intervals. */
public class GpsTest extends AppTestBase {

    /**
     * Only longitude and latitude are set, under the provider name "fused".
     */
    private static Location fix(double longitude, double latitude) {
        Location location = new Location("fused");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void fixesKeepTheLocationsInRangeNearestFirstWithTheirPreviews() throws Exception {
        StartTest.launchAndLogIn();
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        ApplicationGlobals app = (ApplicationGlobals) RuntimeEnvironment.getApplication();
        // Started with flags 0 and start id 1 so the service builds its location client before
        // positions arrive.
        ServiceController<LocationMonitoringService> controller = Robolectric.buildService(LocationMonitoringService.class).create().startCommand(0, 1);
        LocationMonitoringService service = controller.get();

        // 14 m from the lions (near zone, 20 m) and 21 m from the cafe (far zone, 60 m).
        service.new MyLocationListener().onLocationChanged(fix(138.6066, -34.9134));
        assertEquals(2, app.nearMeNowGeoList.size());
        assertEquals(101, app.nearMeNowGeoList.get(0).getLocation_id());
        assertEquals(102, app.nearMeNowGeoList.get(1).getLocation_id());
        // Thumbnails are filled in off the main thread, so the test polls before checking the URL.
        waitFor(() -> !app.nearMeNowGeoList.get(0).getThumbnailUrl().isEmpty());
        assertEquals(server.url() + "files/lion.png", app.nearMeNowGeoList.get(0).getThumbnailUrl());
        TextView badge = (TextView) menu.findViewById(R.id.textToolMenuNMNCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the list size as text.
        assertEquals("2", badge.getText().toString());

        // 56 m from the lions: outside their near zone; 21 m from the cafe, inside its far zone.
        service.new MyLocationListener().onLocationChanged(fix(138.6070, -34.9132));
        assertEquals(1, app.nearMeNowGeoList.size());
        assertEquals(102, app.nearMeNowGeoList.get(0).getLocation_id());

        // Opening the map sets a 4000 ms interval with the slowest flag off; opening the menu
        // again sets 10000 ms with it on. Both are static, so the order of screens decides what is
        // read.
        Robolectric.setupActivity(MapActivity.class);
        assertEquals(4000, LocationMonitoringService.mLocationRequest.getInterval());
        assertFalse(LocationMonitoringService.locationIntervalSlowest);
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertEquals(10000, LocationMonitoringService.mLocationRequest.getInterval());
        assertTrue(LocationMonitoringService.locationIntervalSlowest);

        // Started again, then stopped before its client ever connected.
        controller.startCommand(0, 2).destroy();
    }

    @Test
    public void aLocationExactlyHereOrOutsideItsZoneIsNotInRange() throws Exception {
        StartTest.launchAndLogIn();
        // Stays null if location 101 is absent, which fails the checks below with a
        // NullPointerException.
        GeoLocation lions = null;
        for (GeoLocation location : com.cyvotro.adelaide_zoo.item_models.MapData.geoLocationList)
            if (location.getLocation_id() == 101)
                lions = location;
        // A position at the location itself is out of range, 14 m away is in, and the third
        // position is out again.
        assertFalse(lions.isInGeoRange(fix(138.6065, -34.9135)));
        assertTrue(lions.isInGeoRange(fix(138.6066, -34.9134)));
        assertFalse(lions.isInGeoRange(fix(138.6068, -34.9133)));
    }
}
