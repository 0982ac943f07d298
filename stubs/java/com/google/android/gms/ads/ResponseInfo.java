// Stand-in for AdMob's ResponseInfo: names the mediation adapter that filled the ad; tests may set
// `mediationAdapter` to stand for a mediated network.
package com.google.android.gms.ads;

public class ResponseInfo {
    public static String mediationAdapter = "com.google.ads.mediation.admob.AdMobAdapter";
    private final String adapterClassName = mediationAdapter;

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
