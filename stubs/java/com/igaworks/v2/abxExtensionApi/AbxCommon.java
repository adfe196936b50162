/*
 * Stand-in for AdBrix's common events (com.igaworks.v2.abxExtensionApi.AbxCommon): logs what it is
 * given; nothing is sent.
 */
package com.igaworks.v2.abxExtensionApi;

import android.util.Log;

import com.igaworks.v2.core.AdBrixRm;

public class AbxCommon {
    public static void signUp(AdBrixRm.CommonSignUpChannel channel, AdBrixRm.CommonProperties.SignUp signUp) {
        Log.i("AbxCommon", "signUp " + channel + " " + signUp);
    }
}
