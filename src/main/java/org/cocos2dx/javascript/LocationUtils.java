/*
 * Gives static, string-based access to the device location: a permission check, a permission
 * request and a longitude/latitude lookup. All state is static and shared, and the constructor
 * must run first because every method uses the Activity it stores. getLngAndLat returns the most
 * accurate last known fix from the enabled providers, falls back to the last fix the listener
 * received, and otherwise starts listening so a later call can succeed. Results are
 * "longitude;latitude", or an empty string when no fix is available.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.List;

public class LocationUtils {

  private static  String TAG = "LocationUtils";

  private static Activity mActivity;
  public  static final int RequestCode = 2000;
  private static LocationManager locationManager;
  private static Location currentLocation = null;

  public LocationUtils(Activity activity)
  {
      mActivity = activity;
  }

  /**
   * Keeps the newest update in currentLocation; the other callbacks only log.
   */
  private static LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      Log.d(TAG, "onLocationChanged location = " + location);
      currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      Log.d(TAG, "onStatusChanged provider = " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
      Log.d(TAG, "onProviderEnabled provider = " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
      Log.d(TAG, "onProviderDisabled provider = " + provider);
    }
  };

  public static boolean checkPermissions()
  {
    return checkLocationPermission();
  }

  /**
   * Asks for fine and coarse location together, and only when neither is already granted; the
   * answer goes to the activity under RequestCode.
   */
  public static void requestPermission()
  {
    if(!checkLocationPermission()) {
      ActivityCompat.requestPermissions( mActivity , new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, RequestCode);
    }
  }

  /**
   * Returns false only when fine and coarse are both denied, so coarse alone counts as permitted.
   */
  private static boolean checkLocationPermission() {
    if ((ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
            (ActivityCompat.checkSelfPermission(AppActivity.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Picks GPS if it is enabled, otherwise network; with neither, it opens location settings and
   * returns "". The chosen provider is used only for the update request at the end, while the fix
   * search below checks every enabled provider.
   */
  public static String getLngAndLat() {
    locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    List<String> providers = locationManager.getProviders(true);
    Log.d(TAG, "providers = " + providers);

    String locationProvider;
    if (providers.contains(LocationManager.GPS_PROVIDER)) {
      locationProvider = LocationManager.GPS_PROVIDER;
    } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
      locationProvider = LocationManager.NETWORK_PROVIDER;
    } else {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mActivity.startActivity(intent);
      Log.d(TAG, "getLngAndLat no gps");
      return "";
    }
    if (!checkLocationPermission()) {
      Log.d(TAG, "getLngAndLat no permission");
        return "";
    }

    Log.d(TAG, "getLngAndLat locationProvider = " + locationProvider);
    Location bestLocation = null;

    // Keeps the fix with the smallest accuracy value, meaning the tightest radius: GPS at 15 and
    // network at 40 gives the GPS fix. Providers with no last fix are skipped.
    for (String provider : providers) {
      Location l = locationManager.getLastKnownLocation(provider);
      if (l == null) {
        continue;
      }
      if ((bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())) {
        bestLocation = l;
      }
    }

    Log.d(TAG, "getLngAndLat bestLocation = " + bestLocation);

    if (bestLocation != null) {
      currentLocation = bestLocation;

      // Longitude comes first, for example "116.39;39.9".
      String ll = bestLocation.getLongitude() + ";"
              + bestLocation.getLatitude();
      Log.d(TAG, "getLngAndLat ll = " + ll);


      // Stops any updates started by an earlier call, now that a fix has been found.
      locationManager.removeUpdates(locationListener);

      return ll;
    }
    else
    {
      // Falls back to the newest fix the listener stored after an earlier update request.
      if (currentLocation != null)
      {
        String ll = currentLocation.getLongitude() + ";"
                + currentLocation.getLatitude();
        Log.d(TAG, "getLngAndLat currentLocation = " + ll);

        locationManager.removeUpdates(locationListener);

        return ll;
      }
      else
      {
        // No fix anywhere, so this asks the chosen provider for updates every 2000 ms with no
        // minimum distance, on the main looper. The listener stores them in currentLocation for a
        // later call to return.
        locationManager.requestLocationUpdates(locationProvider, 2000, 0, locationListener, Looper.getMainLooper());
      }
    }

    // Reached only after updates were requested, so this call returns "" and a later call can pick
    // up the stored fix.
    Log.d(TAG, "getLngAndLat no ll");
    return "";
  }
}
