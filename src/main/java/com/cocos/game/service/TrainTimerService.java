/*
 * Runs a bound foreground service that keeps a per-second timer in an ongoing notification and,
 * while it runs, polls whether the app has left the foreground. The timer counts down for most
 * timer types and up for type 8. Binding calls initNotification, which posts the foreground
 * notification, starts the notification tick chain and, with usage-stats permission, the usage
 * poll. On Q and later a detected switch opens a full-screen overlay with its own countdown, while
 * older versions try to bring the app's task back to the front. The chains share the static total
 * and runnables, each restart removes its previous runnable first, and all chains post on whole
 * seconds of uptime; screen broadcasts arrive as messages on screenBroadcastHandler and apply the
 * wall-clock seconds missed while ticking was paused, and stopForeService, also run by onDestroy,
 * cancels every chain and marks total as -1.
 */
package com.cocos.game.service;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.AppActivity;
import com.cocos.game.LogUtil;
import com.cocos.game.TrackingSdk;
import com.cocos.game.Utils;
import com.cocos.game.service.notification.NotificationUtil;
import com.cocos.game.service.notification.NotifyObject;
import com.shikudo.focus.google.R;

import java.util.Date;
import java.util.List;

public class TrainTimerService extends Service {

    private static final String TAG = "TrainTimerService";

    // 屏幕锁屏/解锁 广播消息类型定义
    public static final int SCREEN_BROADCAST_ON_RECEIVE = 0;
    
    /**
     * Default timer type until initNotification replaces currentTimerType with the incoming
     * NotifyObject's type, which then serves as the foreground notification id, the PendingIntent
     * request code and the channel id suffix.
     */
    public static final int TRAIN_TIMER_NOTIFICATION_ID = 2;

    /**
     * Set once createFloatView passes its guard, even when overlay permission is missing and no
     * view is added, so the usage poll does not restart the overlay countdown on every tick;
     * hidePopupWindow clears it.
     */
    private boolean hadStartPopup = false;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private RelativeLayout mFloatLayout;
    private NotificationManager notificationManager;

    private ImageView popupImage;
    private TextView popupCdText;
    private TextView popupDescText;
    private Button backBtn;
    /**
     * Kept so continueToStartTrainTimer can rebuild the tick runnable with the same text prefix
     * after the screen comes back on.
     */
    private static String localContentText = "";
    private int currentTimerType = TRAIN_TIMER_NOTIFICATION_ID;

    /**
     * Seconds left for a countdown, or seconds counted so far for type 8. It is static, so every
     * instance and every chain reads the same value; -1 is written by stopForeService and by the
     * overlay failure branch to mark the timer as stopped.
     */
    private static int total = 0;
    /**
     * Seconds left on the overlay countdown: 20 when Utils.checkPopupWindowAlarmSuccess holds at
     * creation, otherwise 0, which makes the first countdown tick take the failure branch.
     */
    private static int popupWindowCdTime = 20;
    /**
     * Current runnable of each chain; every start method removes the old one from its handler
     * before replacing this reference, so a restart does not leave the previous runnable queued.
     */
    private static Runnable runnable;
    private static Runnable popupWindowRunnable;
    public static Runnable usageRunnable;
    /**
     * Static handlers built with the no-argument constructor post to the looper of the thread that
     * initializes the class.
     */
    private static Handler popupWindowHandler = new Handler();

    static Handler usageHandler = new Handler();
    /**
     * Read from KEY_TIMER_NO_QUERY_USAGE on each initNotification; when true the usage poll is
     * never started and a poll tick already posted stops.
     */
    private boolean noQueryUsage = false;
    /**
     * Reset by initNotification and set by stopForeService and the overlay failure branch; the
     * usage poll checks it both before scheduling and at the start of each tick, since it can
     * change after a tick was posted.
     */
    private boolean needStopQuery = false;

    private final IBinder binder = new MyBinder();

    /**
     * Wall-clock milliseconds of the last screen-off or screen-on.
     */
    private long lockTimeStamp;

    /**
     * Returned from onBind; a bound client calls getService to reach this instance and drive it
     * through public methods such as continueToStartTrainTimer or stopForeService.
     */
    public class MyBinder extends Binder {
        public TrainTimerService getService() {
            return TrainTimerService.this;
        }
    }

    /**
     * Registered on the application context only when the overlay view is added. A home-key press
     * hides the overlay and unregisters this receiver, so the next overlay registers it afresh.
     */
    private final BroadcastReceiver homeListenerReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // The close-system-dialogs broadcast also arrives for other reasons or with no
                // reason extra; only the "homekey" reason acts.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        LogUtil.i(TAG, "home press--->");
                        hidePopupWindow();
                        if (homeListenerReceiver != null) {
                            context.unregisterReceiver(homeListenerReceiver);
                        }
                    }
                }
            }
        }
    };

    /**
     * Every bind with a non-null intent reads the timer extras and starts the foreground
     * notification and chains; the same binder object is returned each time.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        if (intent != null) {
            initNotification(intent);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy total: " + total);
        // Hides the overlay and then runs stopForeService, so the pending tick, poll and overlay
        // countdown runnables are removed.
        hidePopupWindow();
        stopForeService();
    }

    /**
     * Steps run in a fixed order: clear the failure flags, read the extras, go foreground,
     * register the object with NotificationUtil, start the tick chain, then start the usage poll
     * only with usage-stats permission and without KEY_TIMER_NO_QUERY_USAGE. Any exception is
     * printed and skips the remaining steps; for example a missing KEY_TIMER_OBJ leaves
     * notifyObject null and throws before startForeground.
     */
    public void initNotification(Intent intent) {
        LogUtil.d(TAG, "initNotification: " + Thread.currentThread().getName() + ", time: " + System.currentTimeMillis());
        try {
            Utils.popupWindowAlreadyFail = false;
            needStopQuery = false;
            // Defaults to 0 when the extra is absent; a countdown started at 0 clears its
            // notification on the first tick, while type 8 counts up from 0.
            int timerCDTime = intent.getIntExtra("KEY_TIMER_CD_TIME", 0);
            String contentText = intent.getStringExtra("KEY_TIMER_CONTENT_DESC");
            noQueryUsage = intent.getBooleanExtra("KEY_TIMER_NO_QUERY_USAGE", false);
            NotifyObject notifyObject = (NotifyObject) intent.getSerializableExtra("KEY_TIMER_OBJ");
            // Both alertId and currentTimerType take the object's type, so the type alone picks
            // the notification id, channel and tick behaviour.
            currentTimerType = notifyObject.alertId = notifyObject.type;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = setUpNotification(notifyObject);
            startForeground(currentTimerType, notification);
            LogUtil.d(TAG, "startForeground time: " + System.currentTimeMillis());

            NotificationUtil.initNotify(Utils.appActivity, notifyObject);

            startTrainTimer(notifyObject.alertId, timerCDTime, contentText);

            boolean haveAuth = AppActivity.cheackUsageStatsPermission();
            LogUtil.d(TAG, "haveAuth : " + haveAuth);
            LogUtil.d(TAG, "noQueryUsage : " + noQueryUsage);
            if (haveAuth && !noQueryUsage) {
                Utils.popupWindowTime = 0;
                // Clears any overlay countdown left over from an earlier start, together with the
                // recorded overlay time, before a fresh poll begins.
                popupWindowHandler.removeCallbacks(popupWindowRunnable);
                startQueryUsageStatsTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ongoing, non-cancelling notification that opens AppActivity. The three SDK
     * branches cover every level: O and later use a channel, M through N_MR1 use
     * NotificationCompat, and LOLLIPOP_MR1 and earlier use the plain builder.
     */
    private Notification setUpNotification(NotifyObject notifyObject) {
        Notification notification = null;
        Notification.Builder builder;
        PendingIntent pendingIntent;

        LogUtil.d(TAG, "setUpNotification");

        Intent intent = new Intent(this, AppActivity.class);
        String title = notifyObject.title;
        String subText = notifyObject.subText;
        String content = notifyObject.content;
        if (VERSION.SDK_INT >= VERSION_CODES.S) {
            // From S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
            // Using the timer type as request code with FLAG_UPDATE_CURRENT gives each type its
            // own PendingIntent.
            pendingIntent = PendingIntent.getActivity(this, currentTimerType, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, currentTimerType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (VERSION.SDK_INT >= VERSION_CODES.O) { // >= 26
            // One channel per timer type, for example type 3 gives my_channel_03; creating a
            // channel whose id already exists keeps the single channel, so repeated starts reuse
            // it.
            String channelId = "my_channel_0" + currentTimerType;

            builder = new Notification.Builder(this, channelId);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, notifyObject.channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setWhen(System.currentTimeMillis());

            // Sub text is set only when it has non-whitespace characters, so null, empty and blank
            // values are all skipped.
            if (subText != null && subText.trim().length() > 0)
                builder.setSubText(subText);

            notification = builder.build();

        } else if (VERSION.SDK_INT >= VERSION_CODES.M) {
            // Below O, NotificationCompat ignores the channel id passed here, so no channel is
            // created on this branch.
            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, "my_channel_0" + currentTimerType);
            notificationCompat.setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false).setOngoing(true)
                    .setWhen(System.currentTimeMillis());

            if (subText != null && subText.trim().length() > 0)
                notificationCompat.setSubText(subText);

            notification = notificationCompat.build();
        } else if (VERSION.SDK_INT <= VERSION_CODES.LOLLIPOP_MR1) { // <= 22
            builder = new Notification.Builder(this);
            builder.setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setWhen(System.currentTimeMillis());

            if (subText != null && subText.trim().length() > 0)
                builder.setSubText(subText);

            notification = builder.build();
        }
        return notification;
    }

    // 每秒更新通知中的计时（类型8为正计时，其余为倒计时）
    public void startTrainTimer(final int alertId, int total, String contentText) {
        // Assigning this.total writes the static field, since the parameter shadows it; the
        // runnable below reads and changes that same static value through
        // TrainTimerService.this.total.
        this.total = total;
        localContentText = contentText;
        LogUtil.w(TAG, ">>>>startTrainTimer total: " + this.total + ",type: " + alertId);
        try {
            // Removing the old runnable before replacing the reference keeps a restart from
            // producing two ticks per second.
            NotificationUtil.notifyHandler.removeCallbacks(runnable);
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Type 8 counts up without limit; it stops only when the screen is off at a
                    // tick, or when stopForeService, the usage poll's stop path or a restart
                    // removes it.
                    if (alertId == 8) {
                        TrainTimerService.this.total++;
                        NotificationUtil.updateNotification(alertId, contentText + stringColdDownTime(TrainTimerService.this.total));
                        // Rescheduling only while the screen is on lets the chain lapse when the
                        // screen goes off; continueToStartTrainTimer later applies the missed
                        // seconds and restarts it.
                        if (AppActivity.isScreenOn()) {
                            NotificationUtil.notifyHandler.postAtTime(this, getTimerPostAtNextTime());
                        }
                    } else {
                        // Worked example for a countdown from 3: the ticks show 00:00:02, 00:00:01
                        // and 00:00:00, and the fourth tick finds 0 and clears the notification. A
                        // countdown also ends once NotificationUtil no longer holds the alertId.
                        if (TrainTimerService.this.total > 0 && NotificationUtil.notifyObjectMap.containsKey(alertId)) {
                            TrainTimerService.this.total--;
                            NotificationUtil.updateNotification(alertId, contentText + stringColdDownTime(TrainTimerService.this.total));
                            if (AppActivity.isScreenOn()) {
                                NotificationUtil.notifyHandler.postAtTime(this, getTimerPostAtNextTime());
                            }
                        } else {
                            LogUtil.d(TAG, "clearNotifyMsgById startTrainTimer alertId = " + alertId);
                            NotificationUtil.clearNotifyMsgById(alertId);
                        }
                    }
                }
            };
            // The first tick lands on the next whole uptime second, so the first change appears
            // within one second.
            NotificationUtil.notifyHandler.postAtTime(runnable, getTimerPostAtNextTime());
        } catch (Exception e) {
            LogUtil.e(TAG, "startTrainTimer e = " + e);
        }
    }

    // 后台任务倒计时查询应用是否在前台
    public void startQueryUsageStatsTimer() {
        // Returns at once when polling is disabled or has been stopped, so no poll tick is posted.
        if (noQueryUsage || needStopQuery) {
            LogUtil.d(TAG, "startQueryUsageStatsTimer noQueryUsage: " + noQueryUsage + ", needStopQuery" + needStopQuery);
            return;
        }
        try {
            usageHandler.removeCallbacks(usageRunnable);
            usageRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "startQueryUsageStatsTimer");
                    // The flags may have changed since this tick was posted, so they are checked
                    // again; stopping the poll here also removes the notification tick.
                    if (noQueryUsage || needStopQuery) {
                        LogUtil.d(TAG, "startQueryUsageStatsTimer noQueryUsage: " + noQueryUsage + ", needStopQuery" + needStopQuery);
                        NotificationUtil.notifyHandler.removeCallbacks(runnable);
                        usageHandler.removeCallbacks(usageRunnable);
                        return;
                    }
                    // 应用目前在前台，不检测 且 不浮窗
                    if (AppActivity.checkIsInForeGround()) {
                        // The app is in front: on Q and later an open overlay is hidden, and
                        // nothing is rescheduled, so the poll ends here until initNotification or
                        // an unlock restarts it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            hidePopupWindow();
                        }
                        return;
                    } else {
                        // 查询应用最近是否在前台
                        int userTime = 2;
                        // Window argument for AppActivity.handleQueryUsageStats: 2 before Q and
                        // 3600 from Q on. A true result takes the "not openOtherApp" path and a
                        // false one falls through to the "openOtherApp" path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            userTime = 3600;
                        }
                        boolean result = AppActivity.handleQueryUsageStats(userTime);
                        if (result) {
                            LogUtil.d(TAG, "AppActivity.isScreenLock = " + AppActivity.isScreenLock);
                            // The poll keeps going while unlocked or while the screen is on; when
                            // locked with the screen off it ends, and the unlock broadcast
                            // restarts it through continueToQueryUsageStatsTimer.
                            if (!AppActivity.isScreenLock || AppActivity.isScreenOn()) {
                                LogUtil.d(TAG, "not openOtherApp handler.postDelayed");
                                usageHandler.postAtTime(usageRunnable, getTimerPostAtNextTime());
                            }
                            return;
                        }
                        LogUtil.d(TAG, "openOtherApp");

                        // On Q and later the overlay is shown and the poll continues each second;
                        // createFloatView ignores repeat calls while an overlay is active, and the
                        // foreground check above hides it once the app returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            createFloatView();
                            usageHandler.postAtTime(usageRunnable, getTimerPostAtNextTime());
                        } else {
                            // Before Q the poll tries to bring the app's own task back instead of
                            // showing an overlay, scanning up to 100 running tasks.
                            ActivityManager activityManager = (ActivityManager) Utils.appActivity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);

                            int authResult = ContextCompat.checkSelfPermission(Utils.appActivity, Manifest.permission.REORDER_TASKS);
                            Log.d(TAG, "taskList = " + taskList + ", authResult: " + authResult);
                            // Without REORDER_TASKS the permission is requested with code 1001 and
                            // the poll retries after two seconds.
                            if (authResult != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(Utils.appActivity, new String[]{Manifest.permission.REORDER_TASKS}, 1001);
                                usageHandler.postDelayed(usageRunnable, 2000);
                            } else {
                                // Only the first task whose top activity belongs to this package
                                // is moved to the front; the script side is told
                                // "onReturnFromOtherApp" even if the move throws, and polling
                                // resumes after two seconds. With no matching task nothing is
                                // rescheduled and the poll ends.
                                for (ActivityManager.RunningTaskInfo task : taskList) {
                                    if (task.topActivity.getPackageName().equals(Utils.appActivity.getPackageName())) {
                                        try {
                                            activityManager.moveTaskToFront(task.id, 0);
                                        } catch (Exception e) {
                                            Log.d(TAG, "moveTaskToFront e: " + e);
                                        }

                                        Utils.InfoToJs("onReturnFromOtherApp", "");

                                        usageHandler.postDelayed(usageRunnable, 2000);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            };
            usageHandler.postAtTime(usageRunnable, getTimerPostAtNextTime());
        } catch (Exception e) {
            LogUtil.e(TAG, "startQueryUsageStatsTimer e = " + e);
        }
    }

    /**
     * Cancels the overlay countdown, resets the recorded overlay time when the alarm check
     * succeeds, withdraws the heads-up notice and removes the view on a separate thread.
     * hadStartPopup is cleared at once, while mFloatLayout becomes null only after that thread has
     * removed the view.
     */
    public void hidePopupWindow() {
        LogUtil.d(TAG, "hidePopupWindow total: " + total);
        popupWindowHandler.removeCallbacks(popupWindowRunnable);
        if (Utils.checkPopupWindowAlarmSuccess()) {
            Utils.popupWindowTime = 0;
        }
        NotificationUtil.cancelHeadsUpUseOtherApp();
        new Thread(new Runnable() {
            @Override
            public void run() {
                closeFloatLayout();
            }
        }).start();
        hadStartPopup = false;
    }

    /**
     * The guard stops a second overlay while a view exists or a popup cycle has started. The
     * countdown and heads-up notice start before the overlay-permission check, so without that
     * permission they still run while no view is added.
     */
    private void createFloatView() {
        if ((mWindowManager != null && mFloatLayout != null) || hadStartPopup) {
            LogUtil.i(TAG, "already have popupWindow");
            return;
        }
        if (Utils.checkPopupWindowAlarmSuccess()) {
            Utils.popupWindowTime = System.currentTimeMillis();
            LogUtil.i(TAG, "createFloatView popupWindowTime: " + Utils.popupWindowTime);
            popupWindowCdTime = 20;
        } else {
            popupWindowCdTime = 0;
        }
        startPopupWindowCd();
        hadStartPopup = true;
        NotificationUtil.notifyHeadsUpUseOtherApp();
        if (!Utils.checkPopupWindowPermission()) {
            LogUtil.i(TAG, "no popupWindow auth");
            return;
        }
        // Window parameters are built only once and cached in wmParams, so later overlays reuse
        // the first measured size.
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        LogUtil.i(TAG, "mWindowManager--->" + mWindowManager);
        if (null == wmParams) {
            wmParams = new WindowManager.LayoutParams();
            // From O, overlays from ordinary apps must use TYPE_APPLICATION_OVERLAY; earlier
            // releases use TYPE_SYSTEM_ALERT.
            if (VERSION.SDK_INT >= VERSION_CODES.O)
                wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            wmParams.format = PixelFormat.RGBA_8888;
            // Not focusable and not touch-modal, so key input stays with other windows and touches
            // outside the window pass through; the layout flags let the window cover the whole
            // screen, including cutout areas from P.
            wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            if (VERSION.SDK_INT >= VERSION_CODES.P) {
                wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            Point p = new Point();
            // getRealSize includes the system bar areas, so the overlay spans the full physical
            // display.
            mWindowManager.getDefaultDisplay().getRealSize(p);
            LogUtil.d(TAG, "p.y: layout, " + p.y);
            wmParams.width = p.x;
            wmParams.height = p.y;
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        Activity appActivity = Utils.appActivity;
        if (appActivity != null) {
            // Inflation, addView and receiver registration run on the activity's UI thread; if
            // Utils.appActivity is null no view is added, but the countdown already started keeps
            // running.
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        mFloatLayout = (RelativeLayout) inflater.inflate(R.layout.popup_window_layout, null);

                        mWindowManager.addView(mFloatLayout, wmParams);

                        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getApplicationContext().registerReceiver(homeListenerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            getApplicationContext().registerReceiver(homeListenerReceiver, intentFilter);
                        }

                        if (null != mFloatLayout) {
                            backBtn = mFloatLayout.findViewById(R.id.popup_back_btn);
                            backBtn.setText(Utils.popupWindowBtnDesc);
                            int brand = 0;
                            // Maps the lowercased device maker string to 1, 2 or 3 for three
                            // makers and 0 for all others; only the code is used below.
                            switch (Utils.getMobileType().toLowerCase()) {
                                case "oppo":
                                    brand = 1;
                                    break;
                                case "vivo":
                                    brand = 2;
                                    break;
                                case "xiaomi":
                                    brand = 3;
                                    break;
                                default:
                                    break;
                            }

                            // For codes 1 to 3 the back button only opens AppActivity and leaves
                            // the overlay for the poll's foreground check to hide; for any other
                            // code it also calls hidePopupWindow.
                            switch (brand) {
                                // 这些机型点击返回后不关闭浮窗
                                case 1:
                                case 2:
                                case 3:
                                    backBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                            // Starting an activity from a non-activity context
                                            // needs FLAG_ACTIVITY_NEW_TASK.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getApplicationContext().startActivity(intent);
                                        }
                                    });
                                    break;
                                default:
                                    backBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getApplicationContext().startActivity(intent);

                                            hidePopupWindow();
                                        }
                                    });
                                    break;
                            }

                            popupDescText = mFloatLayout.findViewById(R.id.popup_desc_text);
                            popupDescText.setText(Utils.popupWindowDesc);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "FloatLayout findViewById error: " + e);
                    }
                }
            });
        }
        // The countdown text is posted to the UI thread after the inflation above, while
        // showPopupWindowImage runs on the calling thread and does nothing if mFloatLayout is not
        // set yet; each countdown tick calls both again.
        showPopupWindowCdDesc();
        showPopupWindowImage();
    }

    /**
     * Removes the view only when both the window manager and the layout exist; if removeView
     * throws, the error is logged and mFloatLayout keeps its value.
     */
    private void closeFloatLayout() {
        try {
            if (mWindowManager != null && mFloatLayout != null) {
                mWindowManager.removeView(mFloatLayout);
                mFloatLayout = null;
            }
        } catch (Exception e) {
            LogUtil.e("closeFloatLayout err: " + e);
        }
    }

    /**
     * When a countdown (any type but 8) has fewer than 20 seconds left, the overlay shows the
     * timer's own remaining time; otherwise it shows the overlay countdown. For example, type 3
     * with total 15 shows 00:00:15, while total 300 shows popupWindowCdTime such as 00:00:20.
     */
    private void showPopupWindowCdDesc() {
        Activity appActivity = Utils.appActivity;
        if (appActivity != null) {
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFloatLayout == null) {
                        return;
                    }
                    try {
                        popupCdText = mFloatLayout.findViewById(R.id.popup_cd_text);
                        if (total < 20 && currentTimerType != 8) {
                            popupCdText.setText(stringColdDownTime(total));
                        } else {
                            popupCdText.setText(stringColdDownTime(popupWindowCdTime));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "showPopupWindowCdDesc err: " + e);
                    }
                }
            });
        }
    }

    /**
     * Uses the same test as showPopupWindowCdDesc to pick the ending image in a countdown's last
     * 20 seconds and the default image otherwise; it runs on the calling thread and returns early
     * while no layout exists.
     */
    private void showPopupWindowImage() {
        if (mFloatLayout == null) {
            return;
        }
        try {
            popupImage = mFloatLayout.findViewById(R.id.popup_image);
            if (total < 20 && currentTimerType != 8) {
                popupImage.setImageDrawable(getResources().getDrawable(R.drawable.popup_image_ending));
            } else {
                popupImage.setImageDrawable(getResources().getDrawable(R.drawable.popup_image_default));
            }
        } catch (Exception e) {
            Log.e(TAG, "showPopupWindowImage err " + e);
        }
    }

    /**
     * Each tick decrements popupWindowCdTime and reposts, refreshing the overlay when it exists.
     * From 20 the count reaches 0 after 20 ticks and the 21st tick takes the failure branch,
     * unless hidePopupWindow or stopForeService removes the chain first.
     */
    private void startPopupWindowCd() {
        try {
            popupWindowHandler.removeCallbacks(popupWindowRunnable);
            popupWindowRunnable = new Runnable() {
                @Override
                public void run() {
                    if (popupWindowCdTime > 0) {
                        popupWindowCdTime--;
                        if (mFloatLayout != null) {
                            // Once the train timer reaches 0 with the alarm check passing, the
                            // recorded overlay and heads-up times are reset and the success text
                            // replaces the description; the countdown itself keeps running.
                            if (total == 0 && Utils.checkPopupWindowAlarmSuccess()) {
                                Utils.popupWindowTime = 0;
                                NotificationUtil.headsUpNotifyTime = 0;
                                popupDescText = mFloatLayout.findViewById(R.id.popup_desc_text);
                                popupDescText.setText(Utils.popupWindowSuccessWord);
                            }
                            showPopupWindowCdDesc();
                            showPopupWindowImage();
                        }
                        popupWindowHandler.postAtTime(popupWindowRunnable, getTimerPostAtNextTime());
                    } else {
                        // Failure stops the usage poll and the notification tick, reports
                        // "popupWindowFail" to the script side and sets total to -1, so a later
                        // screen-on clears a type 8 notification, and a countdown restarts at 0
                        // and clears on its first tick.
                        Utils.popupWindowAlreadyFail = true;
                        needStopQuery = true;
                        Utils.InfoToJs("popupWindowFail", "");
                        NotificationUtil.notifyHandler.removeCallbacks(runnable);
                        usageHandler.removeCallbacks(usageRunnable);
                        total = -1;
                        if (mFloatLayout != null) {
                            popupDescText = mFloatLayout.findViewById(R.id.popup_desc_text);
                            popupDescText.setText(Utils.popupWindowFailWord);
                        }
                        popupWindowHandler.removeCallbacks(popupWindowRunnable);
                    }
                }
            };
            popupWindowHandler.removeCallbacks(popupWindowRunnable);
            popupWindowHandler.postAtTime(popupWindowRunnable, getTimerPostAtNextTime());
        } catch (Exception e) {
            LogUtil.e(TAG, "startPopupWindowCd error: " + e);
        }
    }

    private long getTimerPostAtNextTime() {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Rounds up to the next whole second of uptime, so every timer in this class ticks on the
        // same boundary. For example, uptime 12,345 ms gives 13,000, and exactly 13,000 gives
        // 14,000, so the result is always in the future. Uptime stops during deep sleep, which is
        // why screen-on adds the wall-clock gap through continueToStartTrainTimer.
        return uptimeMillis + (1000 - (uptimeMillis % 1000));
    }

    /**
     * Formats seconds as HH:MM:SS with each part zero-padded to two digits; hours are not wrapped.
     * For example 3725 gives 1 hour, 125 / 60 = 2 minutes and 3725 % 60 = 5 seconds, so 01:02:05,
     * and 360000 gives 100:00:00.
     */
    private static String stringColdDownTime(long timeCount) {
        StringBuilder builder = new StringBuilder();
        String hourTime, minuteTime, secondTime;
        long hour = timeCount / 3600;
        long minute = (timeCount - hour * 3600) / 60;
        long second = timeCount % 60;

        hourTime = hour < 10 ? ("0" + hour) : "" + hour;
        minuteTime = minute < 10 ? ("0" + minute) : "" + minute;
        secondTime = second < 10 ? ("0" + second) : "" + second;

        builder.append(hourTime).append(":").append(minuteTime).append(":").append(secondTime);

        return builder.toString();
    }

    /**
     * Does nothing unless the app is in the foreground or has usage-stats permission. Screen-off
     * records lockTimeStamp and the tick chain then lapses at its next tick; screen-on applies the
     * elapsed seconds and restarts it; unlock restarts the poll and the ticks.
     */
    private void handleOnReceived(String action) {
        boolean isAppRunningForeground = AppActivity.checkIsInForeGround();
        boolean hasUsageStatsPermission = AppActivity.cheackUsageStatsPermission();
        if (!isAppRunningForeground && !hasUsageStatsPermission) {
            return;
        }
        if (action.equals(Intent.ACTION_SCREEN_ON)) { // 屏幕点亮
            LogUtil.d("Focus", "actionScreenOn");
            if (isAppRunningForeground) {
                Utils.InfoToJs("actionScreenOn", "");
            }

            try {
                Date date = new Date(System.currentTimeMillis());
                long timecurrent = date.getTime();
                // Whole seconds since the last screen-off or screen-on. From here the tick
                // chain runs again, so the unlock that follows adds no time of its own.
                long diffTime = (timecurrent - lockTimeStamp)/1000;
                lockTimeStamp = timecurrent;

                // Gaps longer than Integer.MAX_VALUE seconds are clamped before the int cast.
                continueToStartTrainTimer((int)(diffTime >= Integer.MAX_VALUE ? Integer.MAX_VALUE : diffTime));

            } catch (Exception e) {
                LogUtil.d("Focus","actionScreenOn continueToStartTrainTimer err = ", e);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {   // 屏幕锁屏
            LogUtil.d("Focus", "actionScreenOff");
            // isScreenLock stays true until the unlock broadcast, which keeps the poll from
            // rescheduling itself while locked with the screen off.
            AppActivity.isScreenLock = true;
            Utils.InfoToJs("actionScreenOff", "");
            TrackingSdk.logEvent("focus_lock");

            Date date = new Date(System.currentTimeMillis());
            lockTimeStamp = date.getTime();
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) { // 屏幕解锁
            LogUtil.d("Focus", "actionScreenPresent");
            AppActivity.isScreenLock = false;
            Utils.InfoToJs("actionScreenPresent", "");

            try {
                // The poll ends while locked with the screen off, so the unlock restarts it when
                // usage-stats permission exists.
                if(hasUsageStatsPermission) {
                    continueToQueryUsageStatsTimer(1000);
                }

                // The tick chain has counted every second since the screen came on, so the
                // unlock only restarts it and adds nothing.
                continueToStartTrainTimer(0);
            } catch (Exception e) {
                LogUtil.d("Focus","after actionScreenPresent error : " + e );
            }
        }
    }

    /**
     * Receives screen broadcasts as messages with what SCREEN_BROADCAST_ON_RECEIVE and the action
     * in obj; messages with a null obj or any other what are consumed without effect. Built at
     * construction, it runs on the looper of the thread that creates the service.
     */
    public Handler screenBroadcastHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SCREEN_BROADCAST_ON_RECEIVE:
                    if (msg.obj == null) {
                        return true;
                    }
                    handleOnReceived(msg.obj.toString());
                    break;
            }
            return true;
        }
    });

    /**
     * Applies the seconds missed while the tick chain was paused and restarts it: type 8 adds
     * diffTime, other types subtract it, and the result is floored at 0. For example, a countdown
     * at 600 with a 125-second gap resumes at 475; a stopped countdown at -1 becomes 0 and clears
     * on its first tick, while a stopped type 8 clears its notification and does not restart.
     */
    public void continueToStartTrainTimer(int diffTime) {
        LogUtil.d(TAG, ">>>>continueToStartTrainTimer total: " + total + ", diff: " + diffTime);

        if (currentTimerType == 8) {
            if (total == -1) {
                NotificationUtil.clearNotifyMsgById(8);
                return;
            }
            total += diffTime;
        } else {
            total -= diffTime;
        }
        if (total < 0) {
            total = 0;
        }
        startTrainTimer(currentTimerType, total, localContentText);
    }

    /**
     * Restarts the poll only while total is above 0, so a finished countdown or a stopped timer at
     * -1 does not resume polling; startQueryUsageStatsTimer still applies its own flag check.
     */
    public void continueToQueryUsageStatsTimer(int delayMillis) {
        LogUtil.d(TAG, ">>>>continueToQueryUsageStatsTimer total: " + total + ", delayMillis: " + delayMillis);

        if (getLastTrainTime() > 0) {
            startQueryUsageStatsTimer();
        }
    }

    /**
     * Overwrites the shared total without touching the pending tick, so the chain carries on from
     * the new value at its next tick; the log shows the value being replaced.
     */
    public void updateTrainColdDownTime(int _total) {
        LogUtil.d(TAG, ">>>>updateTrainColdDownTime total: " + total);
        total = _total;
    }

    /**
     * Returns -1 after a stop and 0 for a finished countdown.
     */
    public int getLastTrainTime() {
        return total;
    }

    /**
     * needStopQuery is set first so a poll tick that still runs returns at its flag check; then
     * the tick and poll runnables are removed, total is marked -1, the overlay countdown is
     * cleared and the overlay hidden, and stopForeground(true) removes the ongoing notification.
     * Exceptions are printed, leaving the later steps undone.
     */
    public void stopForeService() {
        LogUtil.d(TAG, "stopForeService total: " + total);
        try {
            needStopQuery = true;
            NotificationUtil.notifyHandler.removeCallbacks(runnable);
            usageHandler.removeCallbacks(usageRunnable);

            total = -1;

            popupWindowHandler.removeCallbacks(popupWindowRunnable);
            popupWindowCdTime = 0;
            hidePopupWindow();

            LogUtil.d(TAG, "AppActivity.isBindService = " + AppActivity.isBindService);

            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
