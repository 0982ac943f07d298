package com.cocos.game;

/**
 * Parameters of an ad revenue event, sent to the script as JSON (onAdPaidEvent) and read back from
 * JSON by RemoteConfigManagerWrapper.firebaseLogEvent.
 */
public class FirebaseLogEventParamObject {
    public String advertisingID;
    public String adNetwork;
    public double adImpressionRevenue;
    public String precisionType;
    public String countryCode;
    public String date;
    public String currency;
}
