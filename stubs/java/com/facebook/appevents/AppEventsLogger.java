/*
 * Stand-in for the Facebook SDK's app events logger (com.facebook.appevents.AppEventsLogger): logs
 * what it is given (tag "AppEventsLogger"); nothing is sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    /**
     * The callback is never called here, while the real SDK calls it with the Graph response once
     * the properties are sent.
     */
    public static void updateUserProperties(Bundle properties, GraphRequest.Callback callback) {
        Log.i(TAG, "updateUserProperties " + properties);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum + " " + parameters);
    }
}
