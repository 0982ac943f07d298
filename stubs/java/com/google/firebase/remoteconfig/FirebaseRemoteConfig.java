// Stand-in for Firebase Remote Config: v applies settings, x loads defaults from an XML resource, i fetches
// from a local JSON values file named by the system property remoteconfig.values (or env REMOTECONFIG_VALUES;
// none set: nothing new) and activates it over the defaults; getValue gives values by key.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import d1.o_2;
import d1.p_2;
import i0.e_2;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;
    private final e_2 app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchedAt;
    private long minimumFetchIntervalMs = 43200_000L;

    private FirebaseRemoteConfig(e_2 app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        e_2 app = e_2.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> v(o_2 settings) {
        minimumFetchIntervalMs = settings.minimumFetchIntervalInSeconds * 1000;
        return Tasks.forResult(null);
    }

    public Task<Void> x(int xmlResId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser p = app.getApplicationContext().getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
                if (t == XmlPullParser.START_TAG) {
                    tag = p.getName();
                }
                else if (t == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = p.getText();
                }
                else if (t == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = p.getText();
                }
                else if (t == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(p.getName())) {
                        if (key != null) {
                            parsed.put(key, value == null ? "" : value);
                        }
                        key = value = null;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "defaults not loaded: " + e);
            return Tasks.forException(e);
        }
        defaults.clear();
        defaults.putAll(parsed);
        Log.i(TAG, "defaults set: " + defaults);
        return Tasks.forResult(null);
    }

    public Task<Boolean> i() {
        String path = System.getProperty("remoteconfig.values", System.getenv("REMOTECONFIG_VALUES"));
        if (path == null || path.isEmpty()) {
            Log.i(TAG, "fetch: no values file set (remoteconfig.values), nothing new");
            // With no values file set, the fetch succeeds with false and nothing is activated,
            // where Firebase would contact its backend.
            return Tasks.forResult(false);
        }
        long now = SystemClock.elapsedRealtime();
        // The last fetch time is kept only in memory, so each new instance or process fetches
        // again; Firebase keeps fetch metadata across restarts.
        if (fetched == null || now - fetchedAt >= minimumFetchIntervalMs) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
                fetched = values;
                fetchedAt = now;
                Log.i(TAG, "fetched " + values + " from " + path);
            }
            catch (Exception e) {
                Log.e(TAG, "fetch from " + path + " failed: " + e);
                return Tasks.forException(e);
            }
        }
        else {
            Log.i(TAG, "fetch: last fetch is within the minimum fetch interval, its values are used");
        }
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public p_2 getValue(String key) {
        if (active.containsKey(key)) {
            return new p_2(active.get(key), "remote");
        }
        if (defaults.containsKey(key)) {
            return new p_2(defaults.get(key), "default");
        }
        return new p_2("", "static");
    }
}
