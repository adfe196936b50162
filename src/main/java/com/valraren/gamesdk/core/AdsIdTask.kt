/*
 * Fetches the Google Play services advertising ID on a background thread, saves it in the SDK's
 * preferences and returns it; onPostExecute ignores the result.
 */
package com.valraren.gamesdk.core

import android.os.AsyncTask
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.io.IOException

class AdsIdTask : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String {
        /**
         * Perform background operation asynchronously
         */
        var adInfo: AdvertisingIdClient.Info? = null
        // If Play services is missing or needs repair, or an I/O error occurs, adInfo stays null;
        // the error is only printed and execution goes on.
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplayGameSDK.appContext)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var advertId = ""
        // A null adInfo shows up here as a NullPointerException, so the task returns the empty
        // string and saves nothing.
        try {
            advertId = adInfo!!.id
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return advertId
        }

        // If the SDK instance or its preference helper is null, the save is skipped but the ID is
        // still returned.
        try {
            Log.i(SplayGameSDK.TAG, "advertId = $advertId")
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.setGoogleAdvertising(advertId)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return advertId
    }

    override fun onPostExecute(adsId: String) {

    }
}
