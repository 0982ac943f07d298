// Stand-in for Google Fit's HistoryClient: readData aggregates the stored activity segments that overlap
// the request's time range (clipped to it), one Bucket per activity type; it fails unless the account
// was granted read access (GoogleSignIn.requestPermissions).
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    static ApiException unlessGranted(GoogleSignInAccount account, DataType type, int access) {
        if (GoogleSignIn.hasPermissions(account, FitnessOptions.builder().addDataType(type, access).build())) {
            return null;
        }
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The user must be signed in to make this API call."));
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        DataType type = request.getAggregatedDataType();
        ApiException denied = unlessGranted(account, type, FitnessOptions.ACCESS_READ);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        long from = request.getStartTime(TimeUnit.MILLISECONDS);
        long to = request.getEndTime(TimeUnit.MILLISECONDS);
        Map<String, DataSet.Builder> byActivity = new LinkedHashMap<>();
        try {
            // History comes only from what SessionsClient.insertSession stored in this app's
            // preferences on this device, whichever account is signed in; Google Fit reads the
            // account's history from every app and device synced to it.
            JSONArray points = new JSONArray(context.getSharedPreferences(SessionsClient.PREFS, Context.MODE_PRIVATE)
                .getString("points", "[]"));
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                long start = Math.max(p.getLong("start"), from);
                long end = Math.min(p.getLong("end"), to);
                if (!type.getName().equals(p.getString("type")) || end <= start || end - start < request.getMinDurationMillis()) {
                    continue;
                }
                DataSource source = new DataSource.Builder().setAppPackageName(p.optString("package", null))
                    .setStreamName(p.getString("stream")).setDataType(type).build();
                String activity = p.optString("activity", null);
                // Each bucket holds the clipped segment points themselves, grouped by activity;
                // Google Fit instead returns aggregated activity-summary points with a duration
                // and a segment count.
                byActivity.computeIfAbsent(String.valueOf(activity), a -> DataSet.builder(source))
                    .add(DataPoint.builder(source).setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                        .setActivityField(Field.FIELD_ACTIVITY, activity).build());
            }
        }
        catch (JSONException e) {
            return Tasks.forException(e);
        }
        List<Bucket> buckets = new ArrayList<>();
        for (DataSet.Builder set : byActivity.values()) {
            buckets.add(new Bucket(Collections.singletonList(set.build())));
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }
}
