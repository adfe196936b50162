/*
 * Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk): keeps the application
 * context given to sdkInitialize.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        Log.i("FacebookSdk", "sdkInitialize");
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
