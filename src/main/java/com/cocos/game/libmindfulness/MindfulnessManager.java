/*
 * Reads and writes meditation time in Google Fit as activity segments, through one lazily created
 * shared instance. Before any read or write, the activity-recognition runtime permission and the
 * Google account's Fit permission must be granted. Every check, read and write uses the one
 * fitnessOptions built in the constructor. queryData sums meditation minutes from third-party
 * sources over a millisecond range and reports the total through
 * MindfulnessManagerWrapper.InvokeMethod. writeData inserts a session whose outcome is only
 * logged.
 */
package com.cocos.game.libmindfulness;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MindfulnessManager {

    private static MindfulnessManager instance;
    /**
     * Read and write access to activity segments; checkPermission and grantPermission both test
     * against exactly this set.
     */
    private FitnessOptions fitnessOptions;

    private static String TAG = "Meditation";

    public MindfulnessManager() {
        fitnessOptions =
            FitnessOptions.builder()
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static MindfulnessManager getInstance() {
        if (instance == null) {
            instance = new MindfulnessManager();
        }
        return instance;
    }

    /**
     * Logs each data point's type, source app, start and end (formatted in the device's default
     * time zone) and every field value.
     */
    private void dumpDataSet(DataSet dataSet) {
        Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DataPoint dp : dataSet.getDataPoints()) {
            LogUtil.i(TAG,"Data point:");
            LogUtil.i(TAG,"\tType: " + dp.getDataType().getName());
            LogUtil.i(TAG,"\tPackage name: " + dp.getOriginalDataSource().getAppPackageName());
            LogUtil.i(TAG,"\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            LogUtil.i(TAG,"\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                LogUtil.i(TAG,"\tField: " + field.getName() + " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * Returns whole minutes of meditation in the set, counting only points whose source package
     * passes fromThirdDataSource.
     */
    private long getMindfulMinutes(DataSet dataSet) {
        long sumTime = 0;
        for (DataPoint dp : dataSet.getDataPoints()) {
            // Start and end are truncated to minutes separately before subtracting. A point from
            // minute 100.8 to 102.2 adds 2 although it lasts 1.4 minutes, and a point inside a
            // single minute adds 0.
            try {
                LogUtil.i(TAG,"Data point: " + dp.getValue(Field.FIELD_ACTIVITY));
                //是否是正念冥想activity
                if (dp.getValue(Field.FIELD_ACTIVITY).asActivity().equals("meditation")) {
                    //是否来自第三方数据源
                    if (fromThirdDataSource(dp.getOriginalDataSource().getAppPackageName())) {
                        //累加正念分钟数
                        sumTime += dp.getEndTime(TimeUnit.MINUTES) - dp.getStartTime(TimeUnit.MINUTES);
                        LogUtil.d(TAG, "data package name: " + dp.getOriginalDataSource().getAppPackageName());
                    }
                }
                LogUtil.d(TAG, "data sumTime: " + sumTime);
            }
            catch (Exception e){
                // Reached when reading the activity field or the source package throws, for
                // example on a null package name. That point is skipped and the sum so far is
                // kept.
                LogUtil.d(TAG,"data point is not Meditation activity");
            }
        }
        return sumTime;
    }



    /**
     * Counts a source as third-party unless its package name contains com.example or com.google
     * anywhere. This is a substring match, so com.google.android.apps.fitness is excluded.
     */
    private boolean fromThirdDataSource(String packageName){
        if (packageName.contains("com.example")){
            return false;
        }
        if (packageName.contains("com.google")){
            return false;
        }
        return true;
    }

    public boolean checkExtraPermission(Activity activity) {
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q). On older versions
        // it is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(
                    activity,
                    "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public boolean checkPermission(Activity activity) {
        return GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(activity),
                fitnessOptions);
    }

    public void grantExtraPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If the permission is already granted there is no dialog and no callback. Otherwise
            // the user's answer arrives in the activity's onRequestPermissionsResult under
            // requestCode.
            if (checkExtraPermission(activity)) {
                return;
            }
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{ "android.permission.ACTIVITY_RECOGNITION" },
                    requestCode);
        }
    }

    public void grantPermission(Activity activity, int requestCode) {
        boolean permissionGranted = GoogleSignIn.hasPermissions(
            GoogleSignIn.getLastSignedInAccount(activity),
            fitnessOptions);
        // If not granted, Google's consent flow starts and its outcome returns through the
        // activity's result callback under requestCode. If already granted, the game is told at
        // once through onGrantPermissionFinish.
        if (!permissionGranted) {
            GoogleSignIn.requestPermissions(
                    activity,
                    requestCode,
                    GoogleSignIn.getLastSignedInAccount(activity),
                    fitnessOptions);
        } else {
            MindfulnessManagerWrapper.onGrantPermissionFinish();
        }
    }

    public void queryData(Activity activity, long startTime, long endTime) {
        // Aggregates activity segments over startTime to endTime in milliseconds, with one bucket
        // per activity type that has at least 1 ms of time.
        DataReadRequest readRequest =
            new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT)
                .bucketByActivityType(1, TimeUnit.MILLISECONDS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();

        // The read runs asynchronously: this method returns at once, and the game gets the result
        // only through the listeners below.
        Fitness.getHistoryClient(activity, GoogleSignIn.getAccountForExtension(activity, fitnessOptions))
               .readData(readRequest)
               .addOnSuccessListener(response -> {
                    List<Bucket> buckets = response.getBuckets();
                    LogUtil.d(TAG, ">> query data success " + buckets.size());
                    long sumTime = 0;
                    // Adds meditation minutes from every data set of every bucket; if no point
                    // matches, the total is 0.
                    for (Bucket bucket : response.getBuckets()) {
                        List<DataSet> dataSets = bucket.getDataSets();
                        for (DataSet dataSet: dataSets) {
                            sumTime += getMindfulMinutes(dataSet);
                        }
                    }

                    MindfulnessQueryResult result = new MindfulnessQueryResult();
                    result.totalMinutes = String.valueOf(sumTime);
                    // Times go back in seconds, undoing the wrapper's multiplication by 1000; for
                    // example, 60000 ms becomes "60".
                    result.startTime    = String.valueOf(startTime / 1000L);
                    result.endTime      = String.valueOf(endTime / 1000L);

                    MindfulnessManagerWrapper.InvokeMethod("queryMindfulnessDataFinish", result.toString());
                })
                .addOnFailureListener(e -> {
                    LogUtil.d(TAG, ">> query data error " + e.toString());
                    // Errors use the same method name as success but carry an Error key, so the
                    // game side must tell the two apart by content.
                    MindfulnessManagerWrapper.InvokeMethod(
                        "queryMindfulnessDataFinish", String.format("{\"Error\":\"%s\"}", e.toString()));
                });
    }

    public void writeData(Activity activity, long start, long end) {
        DataSource dataSource =
            new DataSource.Builder()
                .setAppPackageName(activity)
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setStreamName(TAG + " - mindful time")
                .setType(DataSource.TYPE_RAW)
                .build();

        // One data point spans the whole interval and is tagged with the meditation activity that
        // getMindfulMinutes matches on reads.
        DataPoint point = DataPoint.builder(dataSource)
            .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
            .setActivityField(Field.FIELD_ACTIVITY, "meditation")
            .build();

        DataSet dataSet = DataSet.builder(dataSource)
            .add(point)
            .build();

        // The session covers the same interval as the data point, and both go to Fit in one insert
        // request.
        Session session = new Session.Builder()
            .setActivity("meditation")
            .setStartTime(start, TimeUnit.MILLISECONDS)
            .setEndTime(end, TimeUnit.MILLISECONDS)
            .build();

        SessionInsertRequest request = new SessionInsertRequest.Builder()
            .setSession(session)
            .addDataSet(dataSet)
            .build();

        // requireNonNull throws NullPointerException here when no account has signed in, before
        // anything is sent. The insert's success or failure is only logged and is never reported
        // to the game.
        Fitness.getSessionsClient(activity, Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(activity)))
            .insertSession(request)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    LogUtil.d(TAG, ">> write session data success");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    LogUtil.d(TAG, ">> write session data error " + e.toString());
                }
            });
    }
}
