/*
 * Sends an analytics event under api_get_w_purchases whenever the purchase-list request fails. The
 * label is the standardized cause message when one exists, and the fixed text connection_error
 * otherwise.
 */
package com.valraren.gamesdk.core

import android.text.TextUtils
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Utils

object GetPurchaseErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // The message is read with !! only after checking that a cause exists and its message is
        // non-empty; without either, the else branch sends the fixed label.
        if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
            val errorMessage: String = Utils.standardizeLog(error.cause!!.message)!!
            AnalyticsHelper.sendEvent("api_get_w_purchases",
                    "connection_error",
                    errorMessage
            )
        } else {
            AnalyticsHelper.sendEvent("api_get_w_purchases",
                    "connection_error",
                    "connection_error"
            )
        }
    }
}
