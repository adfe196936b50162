/*
 * Stand-in for the AppsFlyer tracker (com.appsflyer.AppsFlyerLib): logs what it is given (tag
 * "AppsFlyerLib"); nothing is sent and no attribution arrives. Its UID is a fixed stand-in.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    /** The stand-in AppsFlyer UID. */
    public static final String STANDIN_UID = "standin-appsflyer-uid";

    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init " + devKey);
    }

    public void setCollectIMEI(boolean collect) {
        Log.i(TAG, "setCollectIMEI " + collect);
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking " + devKey);
    }

    public String getAppsFlyerUID(Context context) {
        return STANDIN_UID;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "enableUninstallTracking " + senderId);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken " + token);
    }
}
