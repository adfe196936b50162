/*
 * Sends an analytics event under api_save_w_purchases whenever the purchase-save request fails. It
 * uses the standardized cause message as the label when one exists, and connection_error
 * otherwise.
 */
package com.valraren.gamesdk.core

import android.text.TextUtils
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Utils

object SavePurchaseErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // This log line runs before either branch, so every save failure reaches logcat whether or
        // not it carries a cause message.
        Log.i(SplayGameSDK.TAG, "response - onSavePurchaseError ")
        // Both the cause and a non-empty message are required before reading them with !!.
        if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
            val errorMessage: String = Utils.standardizeLog(error.cause!!.message)!!
            AnalyticsHelper.sendEvent("api_save_w_purchases",
                    "connection_error",
                    errorMessage
            )
        } else {
            AnalyticsHelper.sendEvent("api_save_w_purchases",
                    "connection_error",
                    "connection_error"
            )
        }
    }
}
