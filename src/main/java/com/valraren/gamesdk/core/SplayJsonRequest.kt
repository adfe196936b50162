/*
 * A Volley request that parses every response as a JSONObject and passes it to the supplied
 * listener. The constructor chosen fixes the body format for the life of the request. The form
 * constructor leaves the body to Volley's encoding of getParams. The JSON constructor sets
 * isUseSendDataToVTCServer, so getHeaders adds a JSON content type and the apiKey header, and
 * getBody serializes paramsVTC to JSON.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.UnsupportedEncodingException
import java.util.HashMap
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class SplayJsonRequest : Request<JSONObject> {
    private var listener: Response.Listener<JSONObject>? = null
    private var params: Map<String, String?>? = null
    /**
     * These are the JSON-mode body values. A null or empty map falls back to Volley's form body,
     * which is empty in this mode.
     */
    private var paramsVTC: Map<String, Any?>? = null
    private var isUseSendDataToVTCServer = false
    private var mApiKey: String? = null

    /**
     * Request whose params are sent as a regular form body.
     */
    constructor(requestMethod: Int,
                url: String?,
                params: Map<String, String?>,
                responseListener: Response.Listener<JSONObject>,
                errorListener: Response.ErrorListener?) : super(requestMethod, url, errorListener) {
        isUseSendDataToVTCServer = false
        this.params = params
        this.listener = responseListener

        // set timeout and retry
        setRetryPolicy(DefaultRetryPolicy( 10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
    }


    /**
     * Request whose params are sent as a JSON body with the apiKey header.
     */
    constructor(requestMethod: Int,
                url: String?,
                params: Map<String, Any?>?,
                apiKey: String?,
                responseListener: Response.Listener<JSONObject>,
                errorListener: Response.ErrorListener?) : super(requestMethod, url, errorListener) {
        isUseSendDataToVTCServer = true
        this.paramsVTC = params
        this.listener = responseListener
        this.mApiKey = apiKey

        // set timeout and retry
        setRetryPolicy(DefaultRetryPolicy( 10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
    }



    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // Responses over 10000 bytes are not written to Volley's cache. Smaller ones are
            // cached according to the headers parsed below.
            if (response.data.size > 10000) {
                setShouldCache(false)
            }
            Log.v(TAG, "HTTP STATUS CODE: " + response.statusCode)

            // The body is always decoded as UTF-8. Text that is not a JSON object, such as an
            // array or an empty body, throws JSONException and becomes a ParseError.
            val jsonString = String(response.data,
                    charset = Charsets.UTF_8)
            Response.success(JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response))

        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (je: JSONException) {
            Response.error(ParseError(je))
        }

    }

    override fun deliverResponse(response: JSONObject) {
        // This is reached only for a successful parse; a null listener drops the result.
        listener?.onResponse(response)
    }

    /**
     * Form parameters of the request
     */
    @Throws(AuthFailureError::class)
    public override fun getParams(): Map<String, String>? {
        // Volley builds the form body from this map, which refuses null values: they are dropped,
        // as in JSON mode. In JSON mode it stays null.
        return params?.filterValues { it != null }?.mapValues { it.value!! }
    }


    /**
     * Passing some request headers
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["User-agent"] = "SplaySDK"

        if (isUseSendDataToVTCServer) {
            headers["Content-Type"] = "application/json"
            // JSON mode needs an apiKey; a null key throws here when the headers are built.
            headers["apiKey"] = mApiKey!!
        }

        return headers
    }


    override fun getBody(): ByteArray {
        // JSON is sent only in JSON mode with at least one entry. Otherwise, including JSON mode
        // with an empty map, the body comes from Volley's form encoding.
        return if (isUseSendDataToVTCServer && paramsVTC != null && paramsVTC!!.size > 0) {
            encodeParameters(paramsVTC!!, paramsEncoding)
        } else try {
            super.getBody()
        } catch (e: AuthFailureError) {
            Log.e(TAG, "AuthFailureError " + e.message)
            // If the form body cannot be built, the request is still sent, with an empty body.
            ByteArray(0)
        }

    }

    /**
     * Converts <params> to a JSON string encoded with <paramsEncoding>.
     */
    private fun encodeParameters(params: Map<String, Any?>, paramsEncoding: String): ByteArray {
        try {
            val jsonObject = JSONObject()
            for ((key, value) in params) {
                Log.d(TAG, "entry.getKey() = $key")
                Log.d(TAG, "entry.getValue() = $value")

                // Entries with a null key or value are dropped, so {a=1, b=null} becomes {"a":1}.
                if (null != key && null != value) {
                    jsonObject.put(key, value)
                }
            }

            return jsonObject.toString().toByteArray(charset(paramsEncoding))
        } catch (uee: UnsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException " + uee.message)
        } catch (je: JSONException) {
            Log.e(TAG, "JSONException " + je.message)
        }

        // This is reached only when encoding or JSON building fails, so the request goes out with
        // an empty body instead of throwing.
        return ByteArray(0)
    }

    companion object {
        private val TAG = SplayJsonRequest::class.java.simpleName
    }
}
