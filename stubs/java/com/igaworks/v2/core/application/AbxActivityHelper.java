/*
 * Stand-in for AdBrix's start-up helper (com.igaworks.v2.core.application.AbxActivityHelper): logs
 * the app key it is given; nothing is contacted.
 */
package com.igaworks.v2.core.application;

import android.content.Context;
import android.util.Log;

public class AbxActivityHelper {
    public static void initializeSdk(Context context, String appKey, String secretKey) {
        Log.i("AbxActivityHelper", "initializeSdk " + appKey);
    }
}
