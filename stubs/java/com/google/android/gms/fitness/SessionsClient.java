// Stand-in for Google Fit's SessionsClient: insertSession keeps the session and its data points in the
// app's preferences (file fitness_history, as JSON), where HistoryClient reads them.
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class SessionsClient {
    static final String PREFS = "fitness_history";
    private final Context context;
    private final GoogleSignInAccount account;

    SessionsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        ApiException denied = HistoryClient.unlessGranted(account, DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        try {
            // One preferences file serves the app, so every account shares it; Google Fit keeps
            // history per Google account.
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray sessions = new JSONArray(prefs.getString("sessions", "[]"));
            JSONArray points = new JSONArray(prefs.getString("points", "[]"));
            Session session = request.getSession();
            sessions.put(new JSONObject().put("activity", session.getActivity())
                .put("start", session.getStartTime(TimeUnit.MILLISECONDS))
                .put("end", session.getEndTime(TimeUnit.MILLISECONDS)));
            for (DataSet set : request.getDataSets()) {
                for (DataPoint p : set.getDataPoints()) {
                    Value activity = p.getValue(Field.FIELD_ACTIVITY);
                    points.put(new JSONObject().put("type", p.getDataType().getName())
                        .put("package", p.getOriginalDataSource().getAppPackageName())
                        .put("stream", p.getOriginalDataSource().getStreamName())
                        .put("start", p.getStartTime(TimeUnit.MILLISECONDS))
                        .put("end", p.getEndTime(TimeUnit.MILLISECONDS))
                        .put("activity", activity.isSet() ? activity.asActivity() : null));
                }
            }
            prefs.edit().putString("sessions", sessions.toString()).putString("points", points.toString()).apply();
            return Tasks.forResult(null);
        }
        catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
