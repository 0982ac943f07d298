// Stand-in for AppLovin's AppLovinSdkConfiguration: what initialization hands back.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
