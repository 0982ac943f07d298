/*
 * Wraps android.util.Log with an on/off switch, a tag allow-list and a buffered path to a local
 * file. Every public overload ends in printLog, and the three-argument ones always pass Log.ERROR
 * as the type. Messages therefore skip the isShowLog switch and are printed through the ERROR
 * branch. When Utils.checkNeedOtherLogMethod() returns true, messages are gathered in tempLog and
 * handed to Utils.saveStrToLocalLog instead of logcat.
 */
package com.cocos.game;

import android.content.Context;
import android.util.Log;

public class LogUtil {
    /**
     * 是否输出
     */
    private static boolean isShowLog = true;

    /**
     * A branch prints only if its level is at least this; with ERROR (6), the check LOG_LEVEL <=
     * Log.DEBUG is 6 <= 3 and fails, so only the ERROR branch can print.
     */
    private static int LOG_LEVEL = Log.ERROR;

    private static final String TAG = LogUtil.class.getSimpleName();

    /**
     * Holds messages while the alternate log method is active; it is written out and cleared once
     * longer than 7000 characters.
     */
    public static String tempLog = "";

    public static int d(Object msg) {
        return d(TAG, msg);
    }

    public static int e(Object msg) {
        return e(TAG, msg);
    }

    public static int i(Object msg) {
        return i(TAG, msg);
    }

    public static void init(boolean canShow) {
        isShowLog = canShow;
        // Utils.appActivity must be set before this call; the other init overload takes the
        // Context explicitly.
        Utils.logFilePath = Utils.appActivity.getFilesDir() + "/log.txt";
    }

    /**
     * tr, when given, is printed with its stack trace after the message.
     */
    private static int printLog(int type, String tag, Object msg, Throwable tr) {
        boolean needBanPrint = true;
        // Tags listed here bypass the isShowLog switch; tag must be non-null, because a Java
        // switch on a null String throws NullPointerException.
        switch (tag) {
            case "MyTencentPaySdk": needBanPrint = false; break;
            case "PhoneUsageStats": needBanPrint = false; break;
            case "ScreenBroadcastReceiver": needBanPrint = false; break;
            case "TrainTimerService": needBanPrint = false; break;
            case "AppActivity": needBanPrint = false; break;
            case "Focus": needBanPrint = false; break;
            case "NotificationMonitor": needBanPrint = false; break;
            case "NotificationUtil": needBanPrint = false; break;
            case "MyFacebookHelper": needBanPrint = false; break;


        }

        // Warnings and errors are always printed, whatever isShowLog says.
        if (type == Log.ERROR || type == Log.WARN) {
            needBanPrint = false;
        }

        if (!isShowLog && needBanPrint) {
            return 0;
        }
        // A null message is logged as an empty string.
        String needMsg = msg == null ? "" : msg.toString();


        if (Utils.checkNeedOtherLogMethod()) {
            // Each entry is the message, a newline, then the stack trace, which is empty when tr
            // is null.
            tempLog += needMsg + "\n" + Log.getStackTraceString(tr);
            // Flushes once the buffer passes 7000 characters: 6990 buffered plus a 20-character
            // entry gives 7010, so it is saved and cleared.
            if (tempLog.length() > 7000) {
                Utils.saveStrToLocalLog(tempLog);
                tempLog = "";
            }
            // Buffered messages never reach logcat, and 0 is returned.
            return 0;
        }

        switch (type) {
            case Log.DEBUG:
                if (LOG_LEVEL <= Log.DEBUG) {
                    // Returns the byte count reported by Log, or 0 when nothing is printed.
                    return Log.d(tag, needMsg, tr);
                }
                break;

            case Log.ERROR:
                if (LOG_LEVEL <= Log.ERROR) {
                    return Log.e(tag, needMsg, tr);
                }
                break;

            case Log.INFO:
                if (LOG_LEVEL <= Log.INFO) {
                    return Log.i(tag, needMsg, tr);
                }
                break;


            case Log.VERBOSE:
                if (LOG_LEVEL <= Log.VERBOSE) {
                    return Log.v(tag, needMsg, tr);
                }
                break;
            case Log.WARN:
                if (LOG_LEVEL <= Log.WARN) {
                    return Log.w(tag, needMsg, tr);
                }
                break;
        }
        return 0;
    }
    public static int v(Object msg) {
        return v(TAG, msg);
    }

    public static int w(Object msg) {
        return w(TAG, msg);
    }

    public static int d(String tag, Object msg) {
        return d(tag, msg, null);
    }

    public static int e(String tag, Object msg) {
        return e(tag, msg, null);
    }

    public static int i(String tag, Object msg) {
        return i(tag, msg, null);
    }

    public static int v(String tag, Object msg) {
        return v(tag, msg, null);
    }

    public static int w(String tag, Object msg) {

        return w(tag, msg, null);
    }

    public static int d(String tag, Object msg, Throwable tr) {
        // Passes Log.ERROR, not DEBUG, so debug messages print through Log.e.
        return printLog(Log.ERROR, tag, msg, tr);
    }

    public static int e(String tag, Object msg, Throwable tr) {
        return printLog(Log.ERROR, tag, msg, tr);
    }

    public static int i(String tag, Object msg, Throwable tr) {

        return printLog(Log.ERROR, tag, msg, tr);
    }

    public static void init(boolean canShow, Context activity) {
        isShowLog = canShow;
        Utils.logFilePath = activity.getFilesDir() + "/log.txt";

    }

    public static int v(String tag, Object msg, Throwable tr) {
        return printLog(Log.ERROR, tag, msg, tr);
    }

    public static int w(String tag, Object msg, Throwable tr) {
        return printLog(Log.ERROR, tag, msg, tr);
    }
}
