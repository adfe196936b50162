/*
 * Sets up app-wide push notifications and install tracking when the process starts, and applies
 * LocaleManager to the application context. onCreate initializes OneSignal first and then AdBrix,
 * and AdBrix starts only if the manifest supplies both of its keys.
 */
package com.valraren.gamesdk

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.igaworks.v2.core.AdBrixRm
import com.igaworks.v2.core.application.AbxActivityHelper
import com.igaworks.v2.core.application.AbxActivityLifecycleCallbacks
import com.onesignal.OneSignal
import com.valraren.gamesdk.utils.LocaleManager

open class SplayApplication : Application() {
    private val TAG = "App"

    override fun onCreate() {
        super.onCreate()
        Log.i("sdkdebug", "SplayApplication")
        // Notifications that arrive while the app is in front are shown as system notifications.
        // The device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()

        trackAdbrixInstall()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The returned context is discarded, so this call matters only through any effect it has
        // on the application passed in.
        LocaleManager.setLocale(this)
        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage())
    }

    private fun trackAdbrixInstall() {
        try {
            val manager = packageManager
            // Without GET_META_DATA, metaData comes back null and tracking is skipped.
            val info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val bundle = info.metaData

            if (bundle != null) {
                val appKey = bundle.getString("AdBrixRmAppKey")
                val secretKey = bundle.getString("AdBrixRmSecretKey")
                // Both keys must be non-empty. A missing or blank key leaves AdBrix uninitialized
                // and logs nothing.
                if (!(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey))) {

                    AbxActivityHelper.initializeSdk(
                            applicationContext,
                            appKey,
                            secretKey)
                    // MIN sets both the upload count interval and the upload time interval to the
                    // smallest values the library offers.
                    AdBrixRm.setEventUploadCountInterval(AdBrixRm.AdBrixEventUploadCountInterval.MIN)
                    AdBrixRm.setEventUploadTimeInterval(AdBrixRm.AdBrixEventUploadTimeInterval.MIN)

                    AdBrixRm.setPushEnable(true)
                    // ICE_CREAM_SANDWICH is API level 14, the level that added
                    // registerActivityLifecycleCallbacks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        registerActivityLifecycleCallbacks(AbxActivityLifecycleCallbacks())
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Only these two exceptions are caught. Anything else thrown by the AdBrix calls
            // propagates out of onCreate.
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }


    }
}
