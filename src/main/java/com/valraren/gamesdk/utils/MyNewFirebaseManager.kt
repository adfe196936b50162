/*
 * Handles Firebase Cloud Messaging token refreshes by passing each new registration token to the
 * AppsFlyer and AdBrix SDKs, then setting AdBrix push icon and notification options; it keeps no
 * state of its own.
 */
package com.valraren.gamesdk.utils

import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.igaworks.v2.core.AdBrixRm

class MyNewFirebaseManager : FirebaseMessagingService() {
    companion object {
        private val TAG = MyNewFirebaseManager::class.java.simpleName
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("sdklog", "MyNewFirebaseManager")
        Log.i(TAG, "onNewToken = $token")

//        here is the function for token notification
        AppsFlyerLib.getInstance().enableUninstallTracking(token)
        // Both AppsFlyer calls get the same token, so uninstall tracking and the server copy
        // change together on every refresh.
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        AdBrixRm.setRegistrationId(token)
        AdBrixRm.setPushIconStyle(this, "ic_stat_onesignal_default.png", "ic_stat_onesignal_default.png", AdBrixRm.PushColor.YELLOW)
        AdBrixRm.setNotificationOption(this, -2, -1)

    }
}
