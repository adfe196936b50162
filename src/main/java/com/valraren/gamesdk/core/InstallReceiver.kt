/*
 * Handles the install referrer broadcast along two independent paths. It first starts an Install
 * Referrer API connection whose callback, invoked later, sends the referrer URL, click time and
 * install begin time as an analytics event. Without waiting for that callback, it reads the
 * "referrer" extra of the INSTALL_REFERRER intent, URL-decodes it and reports it as an analytics
 * event. It then splits the referral into parameters and saves the agency id and full referral
 * through SplayPrefHelper. Every exception is caught and only printed, so the receiver never
 * throws.
 */
package com.valraren.gamesdk.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Utils

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

class InstallReceiver : BroadcastReceiver() {
    private val gaId = ""
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive")
        try {
            // Without extras neither path runs, not even the referrer client connection.
            if (intent.extras == null) return
            val referrerClient =
                InstallReferrerClient.newBuilder(context.applicationContext).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        // Only this branch reads the referrer details and ends the connection. The
                        // other response codes only log.
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            Log.i(TAG, "Connection established.")
                            val referrerDetails = referrerClient.installReferrer
                            val referrerUrl = referrerDetails.installReferrer
                            val referrerClickTime = referrerDetails.referrerClickTimestampSeconds
                            val appInstallTime = referrerDetails.installBeginTimestampSeconds
                            // The keys become the event's custom data: the raw referrer URL and
                            // the two timestamps, both in seconds.
                            val customData: MutableMap<String?, Any?> =
                                HashMap<String?, Any?>()
                            customData["referrerUrl"] = referrerUrl
                            customData["referrerClickTime"] = referrerClickTime
                            customData["appInstallTime"] = appInstallTime
                            AnalyticsHelper.sendEventInstallFromGG(
                                "install_from_GG",
                                customData
                            )
                            Log.i(TAG, "endConnection")
                            referrerClient.endConnection()
                        }

                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            // API not available on the current Play Store app.
                            Log.i(TAG, "API not available on the current Play Store app.")
                        }

                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            // Connection couldn't be established.
                            Log.i(TAG, "Connection couldn't be established.")
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })

            val data = HashMap<String, String>()
            val action = intent.action
            // Any other action stops here, after the referrer client has already been started.
            if (action != "com.android.vending.INSTALL_REFERRER") {
                //Couldn't get referral extra from intent because of wrong action
                return
            }
            // A missing or empty extra stops processing before analytics is prepared or anything
            // is stored.
            val referralString = intent.getStringExtra("referrer") ?: return
            if (referralString.length == 0) return

            var referral = ""
            try {
                // Decodes percent-escapes. For example, "utm_source%3Dabc%26utm_medium%3Dcpc"
                // becomes "utm_source=abc&utm_medium=cpc".
                referral = URLDecoder.decode(referralString, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                return
            }

            // Analytics is prepared with the application context before the event carrying the
            // decoded referral is sent.
            AnalyticsHelper.prepareAnalytics(context.applicationContext)
            AnalyticsHelper.sendEvent(
                "install_receiver",
                "",
                referral
            )
            // Each "key=value" pair fills data, so the example gives utm_source→abc and
            // utm_medium→cpc. A pair without "=" makes keyValue[1] throw, and the outer catch then
            // skips the preference writes. For "a=b=c" only "b" is stored.
            val parameters = referral.split("&").toTypedArray()
            for (parameter: String in parameters) {
                val keyValue = parameter.split("=").toTypedArray()
                data[keyValue[0]] = keyValue[1]
            }
            // Falls back to Utils.getAgencyId when utm_source is absent or empty. In the example
            // the agency id stays "abc".
            var agencyId = data["utm_source"]
            if (TextUtils.isEmpty(agencyId)) agencyId =
                Utils.getAgencyId(context)

            val prefHelper = SplayPrefHelper.getInstance(context)
            // A null helper throws here and is caught below, leaving both preferences unwritten.
            prefHelper!!.setAgencyId(agencyId)
            prefHelper.setReferrer(referral)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    companion object {
        internal val TAG = InstallReceiver::class.java.simpleName
        private val EXPECTED_PARAMETERS = arrayOf(
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_campaign",
            "gclid"
        )
    }
}
