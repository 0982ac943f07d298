// Stand-in for IronSource's lifecycle hooks: onPause/onResume are accepted and logged.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

public class IronSource {
    public static void onPause(Activity activity) {
        Log.i("IronSource", "onPause " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.i("IronSource", "onResume " + activity.getClass().getSimpleName());
    }
}
