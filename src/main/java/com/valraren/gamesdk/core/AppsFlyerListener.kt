/*
 * Receives AppsFlyer attribution callbacks and only writes them to the log: every key/value pair
 * of app-open or install conversion data goes out at debug level, and failures are logged with
 * their error text.
 */
package com.valraren.gamesdk.core

import android.util.Log

import com.appsflyer.AppsFlyerConversionListener

class AppsFlyerListener : AppsFlyerConversionListener {

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        // A null map is ignored, so nothing is logged.
        if (attributionData != null) {
            for (entry in attributionData.entries) {
                Log.d(SplayGameSDK.TAG, "onAppOpen_attribute: ${entry.key} = ${entry.value}")
            }
        }
    }

    override fun onAttributionFailure(error: String?) {
        Log.e(SplayGameSDK.TAG, "error onAttributionFailure :  $error")
    }

    override fun onInstallConversionDataLoaded(conversionData: MutableMap<String, String>?) {
        if (conversionData != null) {
            for (entry in conversionData.entries) {
                Log.d(SplayGameSDK.TAG, "onInstallConversionDataLoaded: ${entry.key} = ${entry.value}")
            }
        }
    }

    /**
     * Install conversion failures are logged at debug level, while attribution failures above use
     * error level.
     */
    override fun onInstallConversionFailure(error: String?) {
        Log.d(SplayGameSDK.TAG, "onInstallConversionFailure:  $error")
    }
}
