package com.velmerex.softstarsdk;

import app.payment.AppsFlyerAttributionListener;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.appsflyer.AppsFlyerLib;

/**
 * The game's Application. Its package name names every broadcast action of the SDK, and a debug
 * build sends the screens to the test servers.
 */
public class AnalyticsApplication extends Application {
    public static final String TAG = "AnalyticsApplication";
    public static String packageName;
    public static boolean debugMode;

    public static boolean isDebug() {
        return debugMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = getPackageName();
        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        String devKey = getString(getResources().getIdentifier("af_dev_key", "string", getPackageName()));
        AppsFlyerLib.getInstance().init(devKey, new AppsFlyerAttributionListener(this), this);
        AppsFlyerLib.getInstance().start(this);
    }
}
