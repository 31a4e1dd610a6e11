/*
 * Application subclass that stores itself in a static field during onCreate for getInstance to
 * return, and sets up QMUI's swipe-back activity manager when the process starts.
 */
package com.cn.zenvalio.boneapp;

import android.app.Application;

import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;

public class MyApp extends Application {
    private static final int NETWORK_TIMEOUT = 60000;
    private static final String TAG = "Init";
    private static MyApp app;

    public void onCreate() {
        super.onCreate();
        app = this;
        QMUISwipeBackActivityManager.init(this);
    }

    public static MyApp getInstance() {
        return app;
    }
}
