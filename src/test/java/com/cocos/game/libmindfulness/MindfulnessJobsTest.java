/*
 * Exercises the mindfulness bridge through script-style calls on an AppHost: permission checks and
 * the consent flow, writing a meditation session for the signed-in account, and summing mindful
 * minutes over a window. setUp starts a fresh host for each test. grant() must run before writes
 * or queries return data. seed() inserts sessions straight through the Fitness sessions client so
 * that later queries see them. Query answers arrive as JSON strings on the
 * queryMindfulnessDataFinish callback, and the helpers read the most recent one.
 */
package com.cocos.game.libmindfulness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import host.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MindfulnessJobsTest {
    private static final String W = "MindfulnessManagerWrapper.";
    /**
     * Because T is a multiple of 60, offsets such as +600 and +1200 span exactly 10 and 20 whole
     * minutes.
     */
    private static final long T = 1700000040L; // a whole minute, in seconds
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
    }

    /**
     * Idles the host first so that posted callbacks are delivered, then returns every callback
     * recorded for the method so far, in order.
     */
    private List<String> calls(String method) {
        host.idle();
        return host.callbacks(method);
    }

    /**
     * Answers the permission request with request code 2333 and result -1, which is Android's
     * RESULT_OK, the same pair the consent test checks.
     */
    private void grant() {
        host.exec(W + "grantPermission()");
        host.exec("result 2333 -1");
    }

    /**
     * Start and end go to the script as quoted second strings. Earlier queries in the same test
     * remain in the callback list, so only the last payload belongs to this call.
     */
    private JSONObject query(long start, long end) throws Exception {
        host.exec(W + "queryData(\"" + start + "\", \"" + end + "\")");
        List<String> results = calls("queryMindfulnessDataFinish");
        return new JSONObject(results.get(results.size() - 1));
    }

    /**
     * Builds one raw activity-segment point for the given package and activity over [start, end]
     * in seconds, wrapped in a session whose activity is always meditation. Only the point's
     * package and activity vary, and either may be null to produce a point that the query has to
     * skip.
     */
    private void seed(String pkg, String activity, long start, long end) {
        DataSource source = new DataSource.Builder().setAppPackageName(pkg).setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
            .setStreamName("test").setType(DataSource.TYPE_RAW).build();
        DataPoint point = DataPoint.builder(source).setTimeInterval(start, end, TimeUnit.SECONDS)
            .setActivityField(Field.FIELD_ACTIVITY, activity).build();
        Session session = new Session.Builder().setActivity("meditation")
            .setStartTime(start, TimeUnit.SECONDS).setEndTime(end, TimeUnit.SECONDS).build();
        Fitness.getSessionsClient(host.activity(), GoogleSignIn.getAccountForExtension(host.activity(), null))
            .insertSession(new SessionInsertRequest.Builder().setSession(session).addDataSet(DataSet.builder(source).add(point).build()).build());
    }

    @Test
    public void checksAnswer() {
        // Both checks answer the string "false" before anything is granted, and granting
        // ACTIVITY_RECOGNITION changes only the extra check.
        assertEquals("false", host.exec(W + "checkPermission()"));
        assertEquals("false", host.exec(W + "checkExtraPermission()"));
        host.exec("grant android.permission.ACTIVITY_RECOGNITION");
        assertEquals("true", host.exec(W + "checkExtraPermission()"));
    }

    @Test
    public void grantPermissionFinishesAfterConsentOrAtOnce() {
        host.exec(W + "grantPermission()");
        // Consent is still pending here, so nothing has finished yet.
        assertTrue(calls("requestPermissionFinish").isEmpty());
        host.exec("result 2333 -1");
        assertEquals(List.of("{\"Success\": 1}"), calls("requestPermissionFinish"));
        assertEquals("true", host.exec(W + "checkPermission()"));
        // Once permission is held, a second request finishes at once, which is why the count rises
        // to two without another result.
        host.exec(W + "grantPermission()");
        assertEquals(2, calls("requestPermissionFinish").size());
    }

    @Test
    public void extraPermissionDenialReachesScript() {
        host.exec(W + "grantExtraPermission()");
        host.exec("permission 2334 deny");
        // A denial under request code 2334 reaches the script as the list of denied permission
        // names.
        assertEquals(List.of("android.permission.ACTIVITY_RECOGNITION"), calls("onMindfulnessPermissionsDenied"));
    }

    @Test
    public void writeDataStoresMeditationOfSignedInAccount() throws Exception {
        grant();
        String write = W + "writeData(\"" + T + "\", \"" + (T + 1200) + "\")";
        // nobody signed in: MindfulnessManager.writeData's requireNonNull throws
        assertTrue(assertThrows(IllegalStateException.class, () -> host.exec(write)).getCause() instanceof NullPointerException);
        // The failed write stored nothing, so the same window still totals 0.
        assertEquals("0", query(T, T + 1200).getString("totalMinutes"));
        // Binding an account and answering request 2000 with RESULT_OK gives a signed-in account.
        // Permission is then granted again before the write is retried.
        host.exec("AppActivity.bindAccount(\"google\")");
        host.exec("result 2000 -1 account=a@b.com");
        grant();
        host.exec(write);
        assertEquals("20", query(T, T + 1200).getString("totalMinutes"));
    }

    @Test
    public void queryDataErrorThenSecondsRoundTrip() throws Exception {
        // Before any grant, the query reports an Error field instead of totals.
        assertTrue(query(T, T + 600).getString("Error").contains("ApiException"));
        grant();
        seed("com.calm.app", "meditation", T, T + 600);
        JSONObject r = query(T, T + 600);
        assertEquals("10", r.getString("totalMinutes"));
        assertEquals(String.valueOf(T), r.getString("startTime"));
        assertEquals(String.valueOf(T + 600), r.getString("endTime"));
        // The adjacent window begins exactly where the seeded session ends and counts none of it.
        assertEquals("0", query(T + 600, T + 1200).getString("totalMinutes"));
    }

    @Test
    public void mindfulMinutesCountWholeMinutesOfThirdPartyMeditationAndSkipBadPoints() throws Exception {
        grant();
        seed("com.calm.app", "meditation", T + 50, T + 130);          // 0:50..2:10 counts 2
        seed(host.activity().getPackageName(), "meditation", T, T + 300); // com.shikudo.focus.google counts 5
        seed("com.google.android.apps.fitness", "meditation", T, T + 420);
        seed("com.example.demo", "meditation", T, T + 180);
        seed("com.calm.app", "running", T, T + 240);
        seed(null, "meditation", T, T + 600);                         // throws in the source filter
        seed("com.calm.app", null, T, T + 600);                       // unset activity throws
        // The total is 2 + 5 = 7: only the third-party and own-package meditations count. The
        // fitness app's 7 minutes, the demo package's 3, and the running segment's 4 add nothing,
        // and both bad points are skipped without failing the query.
        assertEquals("7", query(T, T + 3600).getString("totalMinutes"));
    }
}
