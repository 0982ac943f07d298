/*
 * Static entry points through which the game's script calls MindfulnessManager, always passing the
 * activity stored by init, so init must run first. Results travel back through InvokeMethod, which
 * runs a script call on the game thread. Times cross the boundary as decimal strings of seconds
 * and are converted to milliseconds here.
 */
package com.cocos.game.libmindfulness;

import com.cocos.game.AppActivity;
import com.cocos.game.LogUtil;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import jsescape.JsStringEscaper;

import java.text.Format;
import java.text.SimpleDateFormat;

public class MindfulnessManagerWrapper {

    /**
     * Passed as the request codes of the two permission flows, so their results can be told apart
     * by code.
     */
    public static final int RequestCode = 2333;
    public static final int ExtraRequestCode = 2334;

    private static String TAG = "Meditation";

    private static AppActivity app;

    public static void init(AppActivity app) {
        MindfulnessManagerWrapper.app = app;
    }

    public static void InvokeMethod(final String method, final String info) {
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                 LogUtil.d(TAG, "InfoToJs method: " + method + ", value: " + info);
                 // The guard means nothing runs if MindfulnessServiceCallback is not defined. info
                 // is escaped to fit inside the double-quoted literal, while method is inserted
                 // unchanged.
                 String jsCallStr = String.format(
                "window.MindfulnessServiceCallback && window.MindfulnessServiceCallback.InvokeMethod(\"%s\",\"%s\")", method, JsStringEscaper.escape(info));
                CocosJavascriptJavaBridge.evalString(jsCallStr);
            }
        });
    }

    public static boolean checkExtraPermission() {
        return MindfulnessManager.getInstance().checkExtraPermission(app);
    }

    public static boolean checkPermission() {
        return MindfulnessManager.getInstance().checkPermission(app);
    }

    public static void grantExtraPermission() {
        MindfulnessManager.getInstance().grantExtraPermission(app, ExtraRequestCode);
    }

    public static void grantPermission() {
        MindfulnessManager.getInstance().grantPermission(app, RequestCode);
    }

    public static void onGrantPermissionFinish() {
        InvokeMethod("requestPermissionFinish", "{\"Success\": 1}");
    }

    public static void queryData(String start, String end) {
        // "60" becomes 60000 ms; a non-numeric string throws NumberFormatException before any
        // query starts.
        long startTimeMilli = Long.parseLong(start) * 1000L;
        long endTimeMilli   = Long.parseLong(end) * 1000L;

        Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Logged in the device's default time zone; the millisecond values passed on are
        // unaffected.
        LogUtil.d(TAG, "query data from: " + dateFormat.format(startTimeMilli));
        LogUtil.d(TAG, "query data to: " + dateFormat.format(endTimeMilli));

        MindfulnessManager.getInstance().queryData(app, startTimeMilli, endTimeMilli);
    }

    public static void writeData(String start, String end) {
        long startTimeMilli = Long.parseLong(start) * 1000L;
        long endTimeMilli   = Long.parseLong(end) * 1000L;

        Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        LogUtil.d(TAG, "write data start: " + dateFormat.format(startTimeMilli));
        LogUtil.d(TAG, "write data end: " + dateFormat.format(endTimeMilli));

        MindfulnessManager.getInstance().writeData(app, startTimeMilli, endTimeMilli);
    }
}
