package com.cocos.game.service.admediator.admob;

import android.app.Application;

/**
 * The app's Application: holds the app-open ad manager that AdMediator.showSplashAd uses.
 */
public class MyApplication extends Application {
    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
