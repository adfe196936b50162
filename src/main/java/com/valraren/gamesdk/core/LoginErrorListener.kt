/*
 * Error side of the event upload: logs the Volley error (its network status code when there is a
 * response, and its message) and changes no state.
 */
package com.valraren.gamesdk.core

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

object LoginErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Log.e(SplayGameSDK.TAG, "onErrorResponse status = " + error?.networkResponse?.statusCode + ", message = " + error?.message)
    }
}
