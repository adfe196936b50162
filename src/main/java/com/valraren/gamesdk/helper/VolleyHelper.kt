/*
 * Holds the one Volley request queue the SDK shares. getInstance builds the queue on the
 * application context the first time it is given a Context; later calls keep that queue, and
 * requestQueue stays null until then.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

object VolleyHelper {
    var requestQueue: RequestQueue? = null
        private set

    @Synchronized
    fun getInstance(context: Context?): VolleyHelper {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context.applicationContext ?: context)
        }
        return this
    }
}
