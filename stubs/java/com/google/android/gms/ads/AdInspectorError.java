// Stand-in for AdMob's AdInspectorError: the error the ad inspector may close with (here it closes without one).
package com.google.android.gms.ads;

public class AdInspectorError {
}
