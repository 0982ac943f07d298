/*
 * Covers remote-config defaults and fetch, and how TrackingSdk and RemoteConfigManagerWrapper
 * forward analytics events to stub FirebaseAnalytics and GameAnalytics classes, which record
 * events in static lists. setUp empties those lists, clears the remoteconfig.values property and
 * nulls TrackingSdk's static mFirebaseAnalytics, so that Firebase logging stays idle until
 * trackingInit runs. Each test starts its own host. Firebase events are checked by position as
 * name and Bundle pairs.
 */
package com.cocos.game.remoteConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cocos.game.TrackingSdk;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobsTest {
    private static final String W = "com.cocos.game.remoteConfig.RemoteConfigManagerWrapper.";
    private static final String T = "com.cocos.game.TrackingSdk.";
    /**
     * A revenue of 1500 and a currency field, shared by the ad and purchase events so that the
     * fields each event keeps can be compared.
     */
    private static final String AD_JSON = "{\"advertisingID\":\"unit1\",\"adNetwork\":\"net\",\"adImpressionRevenue\":1500,"
            + "\"precisionType\":\"1\",\"countryCode\":\"US\",\"date\":\"2024-05-06\",\"currency\":\"USD\"}";

    @Before
    public void setUp() throws Exception {
        System.clearProperty("remoteconfig.values");
        // The field is static, so a previous test's trackingInit would otherwise still be in
        // effect.
        setStatic(TrackingSdk.class, "mFirebaseAnalytics", null);
        FirebaseAnalytics.events.clear();
        GameAnalytics.events.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("remoteconfig.values");
    }

    /**
     * Writes a private static field through reflection; passing null resets it.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Asserts the name of the i-th Firebase event and returns its parameters.
     */
    private static Bundle firebaseEvent(int i, String name) {
        assertEquals(name, FirebaseAnalytics.events.get(i).first);
        return FirebaseAnalytics.events.get(i).second;
    }

    @Test
    public void startLoadsDefaults() {
        AppHost h = AppHost.start();
        // Defaults are loaded at start; an unknown key gives an empty string rather than null.
        assertEquals("3", h.exec(W + "getConfigDataStr(\"adsTopThreshold\")"));
        assertEquals("", h.exec(W + "getConfigDataStr(\"noSuchKey\")"));
    }

    @Test
    public void fetchAndActiveSendsThresholdWithAndWithoutValuesFile() throws Exception {
        AppHost h = AppHost.start();
        // Counts the callbacks sent during startup so that only the two fetches below are
        // compared.
        int before = h.callbacks("gerRemoteConfigData").size();
        h.exec(W + "fetchAndActive()");
        h.idle();
        File values = File.createTempFile("remote_config", ".json");
        values.deleteOnExit();
        Files.write(values.toPath(), "{\"adsTopThreshold\": 7}".getBytes("UTF-8"));
        System.setProperty("remoteconfig.values", values.getPath());
        // The first fetch had no values file and sent the default 3; with the file set, this fetch
        // sends 7 and also updates the stored value.
        h.exec(W + "fetchAndActive()");
        h.idle();
        List<String> sent = h.callbacks("gerRemoteConfigData");
        assertEquals(Arrays.asList("3", "7"), sent.subList(before, sent.size()));
        assertEquals("7", h.exec(W + "getConfigDataStr(\"adsTopThreshold\")"));
    }

    @Test
    public void firebaseLogEventSendsAdFieldsOnlyForAdImpressionRevenue() {
        AppHost.start();
        RemoteConfigManagerWrapper.firebaseLogEvent("Ad_Impression_Revenue", AD_JSON);
        RemoteConfigManagerWrapper.firebaseLogEvent("Purchase_Revenue", AD_JSON);
        assertEquals(2, FirebaseAnalytics.events.size());
        Bundle ad = firebaseEvent(0, "Ad_Impression_Revenue");
        // The ad event keeps six fields, with adImpressionRevenue renamed to value and the
        // currency dropped. Any other event keeps only value and currency.
        assertEquals(new HashSet<>(Arrays.asList("advertisingID", "adNetwork", "value", "precisionType", "countryCode", "date")), ad.keySet());
        assertEquals(1500.0, ad.getDouble("value"), 0);
        assertEquals("net", ad.getString("adNetwork"));
        assertEquals("2024-05-06", ad.getString("date"));
        Bundle other = firebaseEvent(1, "Purchase_Revenue");
        assertEquals(new HashSet<>(Arrays.asList("value", "currency")), other.keySet());
        assertEquals(1500.0, other.getDouble("value"), 0);
        assertEquals("USD", other.getString("currency"));
    }

    @Test
    public void badOrEmptyJsonSendsNothing() {
        AppHost h = AppHost.start();
        h.exec(T + "trackingInit(\"gk\", \"sk\", false)");
        // Malformed and empty JSON are both dropped before either service is called.
        for (String json : new String[] {"{not json", ""}) {
            RemoteConfigManagerWrapper.firebaseLogEvent("Ad_Impression_Revenue", json);
            RemoteConfigManagerWrapper.firebaseLogEvent("Purchase_Revenue", json);
            TrackingSdk.firebaseLogEventWithParam("level_end", json);
        }
        TrackingSdk.logEventWithParam("level_end", "{not json");
        assertTrue(FirebaseAnalytics.events.isEmpty());
        assertTrue(GameAnalytics.events.isEmpty());
    }

    @Test
    public void trackingInitStartsBothWithConsentAndFirebaseIsIdleBefore() {
        AppHost h = AppHost.start();
        // None of these calls reaches Firebase before trackingInit, and the events are not queued
        // for later.
        TrackingSdk.firebaseLogEvent("early");
        TrackingSdk.firebaseLogEventWithParam("early", "{\"k\":\"v\"}");
        TrackingSdk.logEvent("focus_lock");
        assertTrue(FirebaseAnalytics.events.isEmpty());
        h.exec(T + "trackingInit(\"gk\", \"sk\", true)");
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(h.activity());
        // With true, all four consent types are granted; a second init with false turns them all
        // to denied on the same instance.
        assertEquals(4, fa.consent.size());
        assertEquals(new HashSet<>(Arrays.asList(FirebaseAnalytics.ConsentStatus.GRANTED)), new HashSet<>(fa.consent.values()));
        h.exec(T + "trackingInit(\"gk\", \"sk\", false)");
        assertEquals(new HashSet<>(Arrays.asList(FirebaseAnalytics.ConsentStatus.DENIED)), new HashSet<>(fa.consent.values()));
        h.exec(T + "logEvent(\"focus_lock\")");
        // Only the focus_lock logged after init reached Firebase.
        assertEquals(1, FirebaseAnalytics.events.size());
        assertEquals("focus_lock", GameAnalytics.events.get(GameAnalytics.events.size() - 1));
    }

    @Test
    public void trackingEventsReachBothServices() {
        AppHost h = AppHost.start();
        h.exec(T + "trackingInit(\"gk\", \"sk\", false)");
        h.exec(T + "logEvent(\"level_start\")");
        h.exec(T + "logEvent(\"focus_lock\")");
        h.exec(T + "logEventWithParam(\"level_end\", \"{\\\"score\\\":12}\")");
        h.exec(T + "firebaseLogEvent(\"tutorial_done\")");
        h.exec(T + "firebaseLogEventWithParam(\"level_up\", \"{\\\"level\\\":5,\\\"name\\\":\\\"forest\\\"}\")");
        // GameAnalytics receives logEvent and logEventWithParam calls but not the firebase* ones,
        // and numeric parameters arrive as doubles, so 12 becomes 12.0.
        assertEquals(Arrays.asList("level_start", "focus_lock", "level_end {score=12.0}"), GameAnalytics.events);
        // Of the logEvent calls, Firebase keeps only focus_lock, plus both firebase* calls.
        // Numbers in its parameters become strings, so 5 is read back as "5.0".
        assertEquals(3, FirebaseAnalytics.events.size());
        assertTrue(firebaseEvent(0, "focus_lock").isEmpty());
        assertTrue(firebaseEvent(1, "tutorial_done").isEmpty());
        Bundle up = firebaseEvent(2, "level_up");
        assertEquals("5.0", up.getString("level"));
        assertEquals("forest", up.getString("name"));
    }

    @Test
    public void initFailingQuietlyLeavesNoData() throws Exception {
        AppHost.start();
        // Nulling the singleton forces a new manager. init(null) then fails without throwing and
        // loads no defaults, so the lookup is null and the wrapper answers "".
        setStatic(RemoteConfigManager.class, "instance", null);
        RemoteConfigManagerWrapper.init(null);
        assertNull(RemoteConfigManager.getInstance().getData("adsTopThreshold"));
        assertEquals("", RemoteConfigManagerWrapper.getConfigDataStr("adsTopThreshold"));
    }
}
