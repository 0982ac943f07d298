/*
 * Reports the device's last known position as a "longitude;latitude" string, keeping its state in
 * static fields shared by all calls. The constructor stores the activity that the static methods
 * need, so one instance must exist before they are used. getLngAndLat picks GPS or network as the
 * provider and checks permission. It then takes the most accurate last-known fix from all enabled
 * providers, falls back to the fix stored by the listener, and otherwise starts updates and
 * returns "". requestPermission asks for coarse location when neither location permission is held.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public class LocationUtils {

    /**
     * Request code sent with the permission request; the result arrives in the host activity's
     * onRequestPermissionsResult.
     */
    public static final int RequestCode = 2000;

    private static LocationManager locationManager = null;
    private static Activity mActivity;

    private static Location currentLocation;

    private static String TAG = "LocationUtils";


    public LocationUtils(Activity a) {
        mActivity = a;
    }

    public static String getLngAndLat() {
        String bestProvider = "";
        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to providers that are currently enabled.
        List<String> providers = locationManager.getProviders(true);
        LogUtil.d(TAG,"providers = " + providers);
        // GPS is preferred over network. bestProvider is only used to request updates, and if
        // neither is enabled the method returns "" even when other providers are enabled.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是Gps
            bestProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network
            bestProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            LogUtil.d(TAG, "getLngAndLat no gps");
            return "";
        }

        if (!checkLocationPermission()) {
            LogUtil.d(TAG, "getLngAndLat no permission");
            return "";
        }
        LogUtil.d(TAG, "getLngAndLat locationProvider = " + bestProvider);

        Location bestLocation = null;
        // Scans every enabled provider and keeps the smallest accuracy radius: with GPS at 12 m
        // and network at 40 m, the GPS fix wins.
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        LogUtil.d(TAG, "getLngAndLat bestLocation = " + bestLocation);

        if (bestLocation != null) {
            currentLocation = bestLocation;
            // Longitude comes first, for example "116.4;39.9".
            String ll = bestLocation.getLongitude() + ";" + bestLocation.getLatitude();
            LogUtil.d(TAG, "getLngAndLat ll = " + ll);
            // Stops any updates started by an earlier call now that a fix is available.
            locationManager.removeUpdates(locationListener);
            return ll;
        }  else if (currentLocation != null) {
            String ll = currentLocation.getLongitude() + ";" + currentLocation.getLatitude();
            LogUtil.d(TAG, "getLngAndLat currentLocation = " + ll);
            locationManager.removeUpdates(locationListener);
            return ll;
        } else {
            // With no fix at all, this call returns "" but starts updates from the chosen provider
            // every 2000 ms; a later call can then return the listener's location.
            locationManager.requestLocationUpdates(bestProvider, 2000L, 0F, locationListener, Looper.getMainLooper());
        }

        LogUtil.d(TAG, "getLngAndLat no ll");
        return "";
    }


    public static void requestPermission() {
        if (!checkLocationPermission()) {
            // Only coarse location is requested, and nothing is requested when fine or coarse is
            // already granted.
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    RequestCode
            );
        }
    }

    private static boolean checkLocationPermission() {
        // Either fine or coarse permission is enough to read locations.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Utils.appActivity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPermissions() {
        return checkLocationPermission();
    }


    // 创建位置监听器
    private static LocationListener locationListener = new LocationListener() {
        // 位置发生改变后调用
        public void onLocationChanged(Location location) {
            LogUtil.d(TAG, "onLocationChanged location = " + location);
            // Stores each update on the main looper so the next getLngAndLat call can return it
            // when no last-known fix exists; the other callbacks only log.
            currentLocation = location;


        }

        // provider 被用户关闭后调用
        public void onProviderDisabled(String provider) {
            LogUtil.d(TAG, "onProviderDisabled provider = " + provider);
        }


        // provider 被用户开启后调用
        public void onProviderEnabled(String provider) {
            LogUtil.d(TAG, "onProviderEnabled provider = " + provider);
        }

        // provider 状态变化时调用
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtil.d(TAG, "onStatusChanged provider = " + provider);

        }
    };

}
