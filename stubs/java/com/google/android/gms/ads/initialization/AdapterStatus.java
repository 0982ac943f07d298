// Stand-in for AdMob's AdapterStatus: one ready mediation adapter.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
}
