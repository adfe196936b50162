/*
 * Logs the code, message and data fields of a Volley JSON response, then logs that a response
 * arrived; it changes no state.
 */
package com.valraren.gamesdk.core

import android.util.Log

import com.android.volley.Response

import org.json.JSONException
import org.json.JSONObject

object LoginSuccessListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        try {
            // getInt and getString throw JSONException on a missing or mistyped field, so logging
            // stops at that field and the fields after it are not logged.
            val code = response!!.getInt("code")
            val message = response.getString("message")
            val data = response.getString("data")
            Log.i(SplayGameSDK.TAG, "code = $code")
            Log.i(SplayGameSDK.TAG, "message = $message")
            Log.i(SplayGameSDK.TAG, "data = $data")
            Log.i(SplayGameSDK.TAG, "onResponse")
        } catch (e: JSONException) {
            Log.e(SplayGameSDK.TAG, "JSONException " + e.message)
        }

    }
}
