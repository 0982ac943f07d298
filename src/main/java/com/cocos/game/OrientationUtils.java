/*
 * Tracks the device's physical rotation with an OrientationEventListener and reports it to the JS
 * side as "portrait", "landscapeLeft" or "landscapeRight", and separately lets the game fix the
 * activity's requested orientation. init must run first: it creates the listener, and
 * getOrientation reads it with no null check. startDetect turns on the enableDetect flag, pushes
 * the current rotation once, then starts sensor callbacks. Each callback updates the listener's
 * rotation code and forwards it through updateGameOrientationByRotation, which sends nothing while
 * the flag is off.
 */
package com.cocos.game;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

public class OrientationUtils {
    private static String TAG = "OrientationUtils";
    /**
     * Gates updateGameOrientationByRotation; only startDetect sets it, while init and stopDetect
     * clear it.
     */
    private static boolean enableDetect;
    private static OrientationListener myOrientationListener;

    /**
     * Codes start at 1, so the listener's initial rotation of 0 matches none of them:
     * getOrientation then falls to its last branch and reports "portrait", and
     * updateGameOrientationByRotation sends nothing.
     */
    private static final int ROTATION_0 = 1;
    private static final int ROTATION_90 = 2;
    private static final int ROTATION_180 = 3;
    private static final int ROTATION_270 = 4;

    public static String getOrientation() {
        LogUtil.d(TAG, "getOrientation rotation: " + myOrientationListener.rotation);
        // Upright and upside-down both count as "portrait"; only the two sideways codes give
        // distinct strings.
        if (myOrientationListener.rotation == ROTATION_0) {
            return "portrait";
        } else if (myOrientationListener.rotation == ROTATION_180) {
            return "portrait";
        } else if (myOrientationListener.rotation == ROTATION_270) {
            return "landscapeRight";
        } else if (myOrientationListener.rotation == ROTATION_90) {
            return "landscapeLeft";
        } else {
            LogUtil.d(TAG, "onOrientationChanged unknown PORTRAIT");
            return "portrait";
        }

    }


    public static void init(Context activity) {
        enableDetect = false;
        // OrientationEventListener starts disabled, so no readings arrive until startDetect
        // enables it.
        myOrientationListener = new OrientationListener(activity);
    }

    public static void setOrientation(String orientation) {
        LogUtil.d(TAG, "setOrientation: " + orientation);
        // Any string other than the two landscape names requests portrait; a null argument throws
        // on equals.
        if (orientation.equals("landscapeLeft")) {
            Utils.appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equals("landscapeRight")) {
            Utils.appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            Utils.appActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * 开启打底旋转检测
     */
    public static void startDetect() {
        LogUtil.d(TAG, "====OrientationUtils startDetect====");
        if (myOrientationListener == null) {
            return;
        }

        // Must be set before the synchronous update below, which returns early while the flag is
        // false.
        enableDetect = true;
        //首先同步切换方向
        updateGameOrientationByRotation();
        // From here every sensor callback ends in updateGameOrientationByRotation, so JS gets an
        // event per reading even when the rotation has not changed.
        myOrientationListener.enable();
    }


    public static void stopDetect() {
        LogUtil.d(TAG, "====OrientationUtils stopDetect====");

        if (myOrientationListener == null) {
            return;
        }
        enableDetect = false;
        myOrientationListener.disable();
    }

    private static class OrientationListener extends OrientationEventListener {

        /**
         * Holds one of the ROTATION_ codes once a reading arrives; 0 before that.
         */
        private int rotation = 0;

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings under 35 or over 325, and ORIENTATION_UNKNOWN (-1, device flat), reset to
            // ROTATION_0. Once in ROTATION_0, only the bands below move it out. Readings in the
            // gaps between bands (e.g. 130) keep the current rotation, so small wobbles near a 45°
            // boundary don't flip it.
            if (((orientation >= 35) && (orientation <= 325)) || rotation == ROTATION_0) {
                // Worked bands: a reading of 180 gives ROTATION_180 ("portrait"), 90 gives
                // ROTATION_270 ("landscapeRight"), 270 gives ROTATION_90 ("landscapeLeft"). The
                // rotation != checks only skip a repeated assignment and log.
                if (((orientation > 145) && (orientation < 215)) && rotation != ROTATION_180) {
                    // 反转竖直(180°)
                    rotation = ROTATION_180;
                    LogUtil.d(TAG, "onOrientationChanged REVERSE PORTRAIT");
                } else if (((orientation > 55) && (orientation < 125)) && (rotation != ROTATION_270)) {
                    // 反转横屏(270°)
                    rotation = ROTATION_270;
                    LogUtil.d(TAG, "onOrientationChanged REVERSE LANDSCAPE RIGHT");
                } else if (((orientation > 235) && (orientation < 305)) && rotation != ROTATION_90) {
                    // 横屏(90°)
                    rotation = ROTATION_90;
                    LogUtil.d(TAG, "onOrientationChanged LANDSCAPE LEFT");
                }
            } else {
                rotation = ROTATION_0;
                LogUtil.d(TAG, "onOrientationChanged PORTRAIT");
            }
            updateGameOrientationByRotation();

        }

    }


    private static void updateGameOrientationByRotation() {
        if (myOrientationListener == null) {
            return;
        }
        if (!enableDetect) {
            return;
        }
        if (myOrientationListener.rotation == ROTATION_0) {
            Utils.InfoToJs("onOrientationChanged", "portrait");
        } else if (myOrientationListener.rotation == ROTATION_180) {
            Utils.InfoToJs("onOrientationChanged", "portrait");
        } else if (myOrientationListener.rotation == ROTATION_270) {
            Utils.InfoToJs("onOrientationChanged", "landscapeRight");
        } else if (myOrientationListener.rotation == ROTATION_90) {
            Utils.InfoToJs("onOrientationChanged", "landscapeLeft");
        }
    }

}
