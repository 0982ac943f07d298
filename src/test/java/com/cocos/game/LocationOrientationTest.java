/*
 * Tests LocationUtils and OrientationUtils through AppHost commands and Robolectric's location
 * shadow. setUp clears the private static currentLocation by reflection so a value left by an
 * earlier test cannot answer getLngAndLat, then starts the host. Location tests switch providers
 * and permissions and feed readings. Orientation tests set the requested orientation and feed tilt
 * angles, then check the detected orientation and its callbacks.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocationOrientationTest {
    private AppHost host;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        Field current = LocationUtils.class.getDeclaredField("currentLocation");
        current.setAccessible(true);
        current.set(null, null);
        host = AppHost.start();
        locations = shadowOf(host.activity().getSystemService(LocationManager.class));
    }

    private String run(String line) {
        return host.exec(line);
    }

    @Test
    public void lngLatFromFixOrLaterUpdate() {
        run("grant ACCESS_COARSE_LOCATION");
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false); // GPS only
        // With no reading yet the answer is an empty string, and one GPS listener is left waiting
        // for one.
        assertEquals("", run("LocationUtils.getLngAndLat()"));
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        run("location gps 121.5 31.25 40");
        // The reading arrives through that listener, formatted as longitude;latitude, and the
        // listener is removed afterwards.
        assertEquals("121.5;31.25", run("LocationUtils.getLngAndLat()"));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void lngLatProviderPermissionAndAccuracy() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        run("grant ACCESS_FINE_LOCATION");
        // With both providers off the answer is empty even with fine permission.
        assertEquals("", run("LocationUtils.getLngAndLat()"));
        shadowOf(host.activity().getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run("location gps 1.5 2.5 100");
        run("location network 3.5 4.5 10");
        // Readings fed while fine location is denied are not returned.
        assertEquals("", run("LocationUtils.getLngAndLat()"));
        run("grant ACCESS_FINE_LOCATION");
        // Once granted, the network reading wins over the GPS one (10 against 100).
        assertEquals("3.5;4.5", run("LocationUtils.getLngAndLat()"));
        run("location gps 5.5 6.5 5");
        // A later GPS reading with 5 takes its place.
        assertEquals("5.5;6.5", run("LocationUtils.getLngAndLat()"));
    }

    @Test
    public void requestAndCheckPermission() {
        assertEquals("false", run("LocationUtils.checkPermissions()"));
        run("LocationUtils.requestPermission()");
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity()).getLastRequestedPermission();
        assertEquals(2000, asked.requestCode);
        // Only coarse location is asked for, with request code 2000; the permission command
        // answers that code.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        run("permission 2000 grant");
        assertEquals("true", run("LocationUtils.checkPermissions()"));
    }

    @Test
    public void setOrientation() {
        run("OrientationUtils.setOrientation(\"landscapeLeft\")");
        // landscapeLeft maps to SCREEN_ORIENTATION_LANDSCAPE and landscapeRight to the reverse
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity().getRequestedOrientation());
        run("OrientationUtils.setOrientation(\"landscapeRight\")");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.activity().getRequestedOrientation());
        run("OrientationUtils.setOrientation(\"portrait\")");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity().getRequestedOrientation());
    }

    @Test
    public void detectGivesOrientationEvents() {
        run("OrientationUtils.startDetect()");
        run("tilt 90");
        assertEquals("landscapeRight", run("OrientationUtils.getOrientation()"));
        run("OrientationUtils.stopDetect()");
        run("tilt 270");
        assertEquals(List.of("landscapeRight"), host.callbacks("onOrientationChanged"));
        // After stopDetect a new tilt gives no callback and the last orientation stays.
        assertEquals("landscapeRight", run("OrientationUtils.getOrientation()"));
    }

    @Test
    public void bandsAndWobbleGaps() {
        run("OrientationUtils.startDetect()");
        // Angle and expected orientation pairs, in order. The result depends on the previous
        // orientation, so angles near a border keep the old value: 130 stays landscapeRight after
        // landscapeRight, but stays portrait after portrait.
        String[] steps = {"90 landscapeRight", "130 landscapeRight", "140 landscapeRight", "180 portrait", "225 portrait",
            "270 landscapeLeft", "315 landscapeLeft", "330 portrait", "45 portrait", "130 portrait", "60 landscapeRight",
            "50 landscapeRight", "30 portrait", "300 landscapeLeft", "230 landscapeLeft", "200 portrait"};
        for (String step : steps) {
            String[] s = step.split(" ");
            run("tilt " + s[0]);
            // The step text is the failure message, naming the angle that broke.
            assertEquals(step, s[1], run("OrientationUtils.getOrientation()"));
        }
    }
}
