/*
 * Builds and sends the SDK's account, billing, configuration and event-logging HTTP requests
 * through one shared Volley queue, each as a form-parameter request whose map comes from a private
 * builder method. init must run first, because every request method reads the context, preference
 * helper, key, domain and queue it sets, several through non-null assertions. It stores those
 * fields and picks the API key and base host from the manifest sandbox flag.
 * getRemoteConfiguration is the one asynchronous path: a background task probes the host and a
 * fallback, then the main-thread callback stores the host that answered in apiDomain for all later
 * calls. Almost every builder appends the same device, agency and tracking fields, and callers may
 * pass a tag so cancelRequests can drop pending requests.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayJsonRequest
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

class SplayNetworkHelper {
    /**
     * Sent as api_key in the query string of every apiDomain request. init sets it from either the
     * production or the sandbox argument, and it stays null if the manifest has no metadata
     * bundle.
     */
    private var apiKey: String? = null
    /**
     * Base URL put in front of most endpoints. init sets one of two fixed hosts.
     * getRemoteConfiguration may later replace it with whichever host answered the reachability
     * probe, which changes where every later request goes.
     */
    private var apiDomain: String? = null
    /**
     * Kept for the life of the helper and used for device data, connectivity checks and toasts.
     * Request builders dereference it, so init must set it before any request is made.
     */
    private var context: Context? = null
    /**
     * Read straight from Utils on every init and sent as local_agency_id when non-empty.
     */
    private var clientAgencyId: String? = null
    /**
     * Sent as agency_id. Unlike clientAgencyId it is resolved only while it is still empty, and
     * the stored preference is preferred over the Utils value, so a value kept in preferences
     * wins.
     */
    private var splayAgencyId: String? = null
    /**
     * Source of the advertising id, client IP, user fields and stored agency id. Most builders use
     * it with !!, so init must set it first.
     */
    private var splayPreferenceHelper: SplayPrefHelper? = null
    /**
     * Copied from the boolean manifest meta-data entry sandbox. It is false when that key is
     * absent, and it is left untouched when the bundle is null.
     */
    private var isSandboxMode: Boolean = false
    /**
     * Initial timeout in milliseconds for nearly every retry policy. With one retry and a
     * multiplier of 1.0, Volley waits 10000 ms on the first try and 10000 + 10000 × 1.0 = 20000 ms
     * on the retry.
     */
    private val MY_SOCKET_TIMEOUT_MS = 10000

    /**
     * Prepares this helper and returns it for chaining. The order matters: the preference helper
     * must exist before the agency-id lookup reads it, and the Volley singleton is created before
     * its queue is copied into the shared companion field. A missing package, or a
     * NullPointerException thrown inside the try block, is only logged, which leaves the key and
     * domain unset.
     */
    fun init(context: Context?, apiKey: String?, sandboxApiKey: String?): SplayNetworkHelper {
        this.context = context
        splayPreferenceHelper = SplayPrefHelper.getInstance(context)
        VolleyHelper.getInstance(context)
        // The queue lives in the companion object, so every instance shares it. The lazy lookups
        // in getInAppProduct and loginGoogle read the same VolleyHelper source.
        requestQueue = VolleyHelper.requestQueue
        try {
            // GET_META_DATA is needed for appInfo.metaData to be filled. Without it the bundle is null
            // and none of the key, domain or agency setup below runs.
            val appInfo = context!!.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData = appInfo.metaData
            if (metaData != null) {
                isSandboxMode = metaData.getBoolean("sandbox")
                // Resolves only when the id is still unset, so a second init keeps the first
                // agency id found. For example, an empty field plus an empty preference falls
                // through to the Utils value, while a stored preference means Utils is never
                // asked.
                if (splayAgencyId == null || TextUtils.isEmpty(splayAgencyId)) {
                    splayAgencyId = splayPreferenceHelper!!.agencyId
                    if (TextUtils.isEmpty(splayAgencyId)) {
                        splayAgencyId = Utils.getAgencyId(context)
                    }
                }
                // Unlike splayAgencyId, this is refreshed on every init and is never read from
                // preferences.
                clientAgencyId = Utils.getAgencyId(context)
                // One flag chooses both the key and the host, so a sandbox key always goes with
                // the sandbox host.
                if (isSandboxMode) {
                    this.apiKey = sandboxApiKey
                    this.apiDomain = "https://sandbox.graph.primary.example"
                } else {
                    this.apiKey = apiKey
                    this.apiDomain = "https://graph.primary.example"
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

        return this
    }

    // Falls back to the secondary domain when the given one is unreachable; empty if neither answers.
    private fun getApiDomain(domain: String?): String? {
        // Blocking call. Each probe may spend up to 3000 ms connecting and 3000 ms reading, and
        // two probes can run, so it must stay off the main thread; apiDomainTask provides that.
        // Example: the first host answers 503 and the fallback answers 200, so the result is the
        // fallback host.
        var defaultApiDomain = domain
        Log.i(TAG, "getApiDomain")
        if (!isReachable(context, defaultApiDomain)) {
            defaultApiDomain = "https://graph.fallback.example"
            if (!isReachable(context, defaultApiDomain))
                return ""
        }
        Log.i(TAG, "defaultApiDomain = $defaultApiDomain")
        return defaultApiDomain
    }

    /**
     * Returns true only when an active network is connected and the request to the URL comes back
     * with HTTP 200. Every exception is logged and turned into false, so a malformed or null URL
     * never reaches the caller as an exception.
     */
    private fun isReachable(context: Context?, url: String?): Boolean {
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInformation = connectivityManager.activeNetworkInfo
        // With no connected network it skips the HTTP probe and returns false at once, without
        // waiting on any timeout.
        if (activeNetworkInformation != null && activeNetworkInformation.isConnected) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "Android Application")
                // Both limits are in milliseconds, so a dead host fails in about 3 s per stage
                // instead of holding the background task.
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.connect()
                // Reading responseCode sends the request. Only 200 passes, so a host answering 301
                // or 204 still counts as unreachable and triggers the fallback.
                return connection.responseCode == HttpURLConnection.HTTP_OK
            } catch (e: IOException) {
                Log.e(TAG, "IOException " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "NullPointerException " + e.message)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException " + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
            }

            return false
        }
        return false
    }

    /**
     * Runs the domain probe on an AsyncTask worker thread and delivers the result in onPostExecute
     * on the main thread. As an inner class it calls the outer getApiDomain and uses this helper's
     * context.
     */
    private inner class apiDomainTask(private val listener: ApiDomainInterface, private val defaultDomain: String?) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg urls: Void?): String? {
            return getApiDomain(defaultDomain)
        }

        override fun onPostExecute(result: String?) {
            Log.i(TAG, "result = $result")
            // An empty result means neither host answered; the listener then reports an error
            // instead of sending its request.
            Log.i(TAG, "request callback ")
            listener.callback(result)
        }
    }

    /**
     * Resolves a reachable host first and only then queues the configuration POST. If no host
     * answers, error is called and apiDomain stays as it was. Because the callback overwrites the
     * shared apiDomain, later calls such as login go to the probed host.
     */
    fun getRemoteConfiguration(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getRemoteConfiguration")
        val domainCallback = object : ApiDomainInterface {
            override fun callback(defaultApiDomain: String?) {
                // No host answered: the error listener falls back to a cached or default config.
                if (TextUtils.isEmpty(defaultApiDomain)) {
                    error?.onErrorResponse(VolleyError("No API host answered"))
                    return
                }
                // This side effect is shared by the whole helper: every endpoint built after it
                // uses the host chosen here.
                apiDomain = defaultApiDomain
                // The placeholders are positional: the host, then the API key, giving
                // host/appconfig/default.aspx?api_key=key.
                val endpoint = String.format("%1\$s/appconfig/default.aspx?api_key=%2\$s", apiDomain, apiKey)
                Log.i(TAG, "endpoint = $endpoint")
                val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint,
                        getRemoteConfigurationParams(), success, error)
                jsObjRequest.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                        1,
                        1.0f
                )
                // Turns off Volley's response cache, so every call fetches the configuration again
                // instead of reusing a stored reply.
                jsObjRequest.setShouldCache(false)
                requestQueue!!.add(jsObjRequest)
            }
        }
        // Probes starting from the current apiDomain, which init set from the sandbox flag. An
        // AsyncTask instance can execute only once, so a new task is built on every call.
        val task = apiDomainTask(domainCallback, apiDomain)
        task.execute()
    }

    /**
     * Posts the same device and agency parameters as the configuration call to the billing product
     * endpoint, with the key, token and agency id also in the query string. It does not probe the
     * host, so it uses whatever apiDomain holds at call time.
     */
    fun getInAppProduct(accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getInAppProduct")
        // Takes four positional values: host, key, access token and agency id. String.format
        // writes a null argument as the text null.
        val endpoint = String.format("%1\$s/billingapi/server/get_inapp_product.aspx?api_key=%2\$s&access_token=%3\$s&agency_id=%4\$s", apiDomain, apiKey, accessToken, splayAgencyId)
        // Only the part before ? is logged, which keeps the key and token in the query string out
        // of the log.
        Log.i(TAG, "endpoint- getInAppProduct = " + endpoint.substringBefore('?'))
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint,
                getRemoteConfigurationParams(), success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.setShouldCache(false)
        // Falls back to the queue held by VolleyHelper when init has not filled the shared field.
        // The !! below still throws if both are null.
        if (requestQueue == null) {
            requestQueue = VolleyHelper.requestQueue
        }
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Builds the parameter map shared by the configuration and product calls. Agency ids are added
     * only when non-empty, so the server sees the key missing rather than blank. tracking_id uses
     * a safe call and becomes null if init never set the preference helper.
     */
    private fun getRemoteConfigurationParams(): Map<String, String?> {

        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_CLIENT_VERSION = "client_version"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_CLIENT_VERSION] = Utils.getAppVersionName(context)
        // device_id is added only when there is a context, while client_version above is requested
        // before this check.
        if (context != null) {
            params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        }
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper?.googleAdvertising
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            Log.i(TAG, "splayAgencyId = $splayAgencyId")
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        }
        return params
    }

    /**
     * Posts device and agency data to the device-check endpoint. No tag is set, so no tag passed
     * to cancelRequests can match it. Unlike the configuration call, it leaves Volley's cache
     * setting unchanged.
     */
    fun checkDevice(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        val endpoint = String.format("%1\$s/accountapiv4/server/check_device?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "checkDevice = $endpoint")
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint,
                getCheckDeviceParams(), success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Smaller than the configuration parameters: it sends no client version or OS fields. It
     * throws if init has not set the preference helper, because of the !! on it.
     */
    private fun getCheckDeviceParams(): Map<String, String?> {

        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        }
        return params
    }


    /**
     * Posts the credentials plus device and agency data. The tag is stored on the request so that
     * cancelRequests with the same tag object can drop it while it is still pending.
     */
    fun login(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        val endpoint = String.format("%1\$s/accountapiv4/server/login?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "endpoint - login$endpoint")

        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getLoginParams(username, password),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Shared by login and guestLogin. An empty username or password is left out of the map, so
     * guestLogin's two empty strings produce a body with only device, OS, carrier, version, agency
     * and tracking fields.
     */
    private fun getLoginParams(username: String, password: String): Map<String, String?> {

        val KEY_PARAM_USERNAME = "username"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_PASSWORD = "password"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_CARRIER = "carrier"
        val KEY_PARAM_CLIENT_VERSION = "client_version"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"

        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(username))
            params[KEY_PARAM_USERNAME] = username
        if (!TextUtils.isEmpty(password))
            params[KEY_PARAM_PASSWORD] = password
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        params[KEY_PARAM_CARRIER] = Utils.getCarrier(context)
        params[KEY_PARAM_CLIENT_VERSION] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Uses the fast-login endpoint with the login builder and empty credentials, so the body
     * identifies the caller only through device_id and the other device fields.
     */
    fun guestLogin(tag: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        val endpoint = String.format("%1\$s/accountapiv4/server/fast_login.aspx?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "endpoint - guestLogin$endpoint")
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getLoginParams("", ""), success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Sends Facebook profile fields and a business token to the OAuth endpoint. The builder drops
     * empty fields, and unlike loginGoogle, no connectivity check is made here.
     */
    fun loginFacebook(tag: String?, facebookId: String, email: String, facebookUserName: String, facebookName: String,
                      facebookGender: String, tokenBusiness: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/oauth_facebook.aspx?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getLoginFBParams(facebookId, email, facebookUserName, facebookName, facebookGender, tokenBusiness), success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    private fun getLoginFBParams(facebookId: String, email: String, facebookUserName: String, facebookName: String,
                                 facebookGender: String, tokenBusiness: String): Map<String, String?> {

        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_CARRIER = "carrier"
        val KEY_PARAM_CLIENT_VERSION = "client_version"
        val KEY_PARAM_FACEBOOK_ID = "facebookId"
        val KEY_PARAM_EMAIL = "email"
        val KEY_PARAM_FACEBOOK_USERNAME = "facebookUserName"
        val KEY_PARAM_FACEBOOK_GENDER = "facebookGender"
        val KEY_PARAM_FACEBOOK_NAME = "facebookName"
        val KEY_PARAM_FACEBOOK_TOKEN = "facebookToken"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"

        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(facebookId)) {
            params[KEY_PARAM_FACEBOOK_ID] = facebookId
        }
        if (!TextUtils.isEmpty(email)) {
            params[KEY_PARAM_EMAIL] = email
        }
        if (!TextUtils.isEmpty(facebookUserName)) {
            params[KEY_PARAM_FACEBOOK_USERNAME] = facebookUserName
        }
        // When facebookName is empty, facebookUserName is sent under facebookName instead. For
        // example, an empty name with the user name demo sends facebookName=demo. If both are
        // empty, an empty string is still sent for that key.
        if (!TextUtils.isEmpty(facebookName)) {
            params[KEY_PARAM_FACEBOOK_NAME] = facebookName
        } else {
            params[KEY_PARAM_FACEBOOK_NAME] = facebookUserName
        }
        if (!TextUtils.isEmpty(facebookGender)) {
            params[KEY_PARAM_FACEBOOK_GENDER] = facebookGender
        }
        // The token is sent under facebookToken only when non-empty.
        if (!TextUtils.isEmpty(tokenBusiness))
            params[KEY_PARAM_FACEBOOK_TOKEN] = tokenBusiness
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        params[KEY_PARAM_CARRIER] = Utils.getCarrier(context)
        params[KEY_PARAM_CLIENT_VERSION] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }


    /**
     * Checks connectivity before building anything. With no network it shows a short toast, and
     * neither listener is called, so no result ever reaches the caller on that path.
     */
    fun loginGoogle(tag: String?, googleId: String, email: String, userName: String, gender: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(this.context)) {

            val endpoint = String.format("%1\$s/accountapiv4/server/create_info_google?api_key=%2\$s", apiDomain, apiKey)
            val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getLoginGGParams(googleId, email, userName, gender), success, error)
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    1,
                    1.0f
            )
            jsObjRequest.tag = tag
            // Same lazy queue lookup as getInAppProduct, for calls made before init filled the
            // shared field.
            if (requestQueue == null) {
                requestQueue = VolleyHelper.requestQueue
            }
            requestQueue!!.add(jsObjRequest)

        } else {
            Toast.makeText(this.context, this.context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Google fields use their own keys, googleId, googleEmail and googleName, and each is sent
     * only when non-empty. The device, carrier and version fields are always sent.
     */
    private fun getLoginGGParams(googleId: String, email: String, userName: String, gender: String): Map<String, String?> {

        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_CARRIER = "carrier"
        val KEY_PARAM_CLIENT_VERSION = "client_version"
        val KEY_PARAM_GOOGLE_ID = "googleId"
        val KEY_PARAM_EMAIL = "googleEmail"
        val KEY_PARAM_USER_NAME = "googleName"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"

        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(googleId)) {
            params[KEY_PARAM_GOOGLE_ID] = googleId
        }
        if (!TextUtils.isEmpty(email)) {
            params[KEY_PARAM_EMAIL] = email
        }
        if (!TextUtils.isEmpty(userName)) {
            params[KEY_PARAM_USER_NAME] = userName
        }
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(this.context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        params[KEY_PARAM_CARRIER] = Utils.getCarrier(this.context)
        params[KEY_PARAM_CLIENT_VERSION] = Utils.getAppVersionName(this.context)
        if (!TextUtils.isEmpty(splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
    * Register By Username
    */
    fun registerByUsername(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Posts to the register endpoint with a body from getRegisterParams. No connectivity check
        // is made, so an offline device ends in the error listener through Volley rather than in a
        // toast.
        val endpoint = String.format("%1\$s/accountapiv4/server/register?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getRegisterParams(username, password),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Username and password are always set, so empty input reaches the server as a blank field
     * rather than a missing one. Carrier and client version are not sent on this path.
     */
    private fun getRegisterParams(username: String, password: String): Map<String, String?> {

        val KEY_PARAM_USERNAME = "username"
        val KEY_PARAM_PASSWORD = "password"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_USERNAME] = username
        params[KEY_PARAM_PASSWORD] = password
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
* Register By Mobile
*/
    fun registerByMobile(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Guarded by the same connectivity check and toast as loginGoogle. The value passed as
        // username is posted under the mobile key, because the builder's first parameter is the
        // mobile number.
        if (Utils.isNetworkAvailable(this.context)) {
            val endpoint = String.format("%1\$s/accountapiv4/server/register_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
            val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getRegisterMobileParams(username, password),
                    success, error)
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    1,
                    1.0f
            )
            jsObjRequest.tag = tag
            requestQueue!!.add(jsObjRequest)
        } else {
            Toast.makeText(this.context, this.context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same shape as getRegisterParams, except that the first value goes under mobile instead of
     * username.
     */
    private fun getRegisterMobileParams(mobile: String, password: String): Map<String, String?> {

        val KEY_PARAM_MOBILE = "mobile"
        val KEY_PARAM_PASSWORD = "password"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_MOBILE] = mobile
        params[KEY_PARAM_PASSWORD] = password
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    fun activeMobileRegister(tag: String?, username: String, password: String, countryCode: String, otp: String,
                             success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Posts mobile, password and otp to the activation endpoint, with the same device and
        // agency fields as the mobile registration.
        val endpoint = String.format("%1\$s/accountapiv4/server/register_mobile_active.aspx?api_key=%2\$s", apiDomain, apiKey)

        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getActiveMobileRegisterParams(username, password, countryCode, otp),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Like getRegisterMobileParams with otp added. Every argument is put as given, whether empty
     * or not.
     */
    private fun getActiveMobileRegisterParams(mobile: String, password: String, countryCode: String, otp: String): Map<String, String?> {

        val KEY_PARAM_MOBILE = "mobile"
        val KEY_PARAM_PASSWORD = "password"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_OTP = "otp"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_MOBILE] = mobile
        params[KEY_PARAM_PASSWORD] = password
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        params[KEY_PARAM_OTP] = otp
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Posts the user id with device and agency data. No tag is set, so cancelRequests cannot match
     * this request.
     */
    fun logout(userId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/logout?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getLogoutParams(userId), success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Public, unlike the other builders. user_id is put even when it is null, which leaves a map
     * entry with a null value.
     */
    fun getLogoutParams(userId: String?): Map<String, String?> {

        val KEY_PARAM_USER_ID = "user_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_USER_ID] = userId
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    fun getUserInfo(tag: String?, accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // The access token and key travel in the query string, so the body carries only the agency
        // and tracking fields.
        val endpoint = String.format("%1\$s/accountapiv4/server/get_user_info.aspx?access_token=%2\$s&api_key=%3\$s", apiDomain, accessToken, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getUserInfoParams(), success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Carries no device data, only the two optional agency ids and the tracking id.
     */
    private fun getUserInfoParams(): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
     * Bind Account user quicklogin
     */
    fun bindAccount(tag: String?, userId: String, userName: String, password: String, email: String,
                    success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Posts to the profile-update endpoint for the given user id. The builder leaves out every
        // field it receives empty, so only the values actually supplied are sent.
        val endpoint = String.format("%1\$s/accountapiv4/server/update_profile.aspx?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "endpoint = $endpoint")
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint,
                getUpdateQuickLoginParams(userId, userName, password, email),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Each of the four user fields is sent only when non-empty. A call with only an email, for
     * example, produces a body whose only user field is email, next to the device and agency
     * fields.
     */
    private fun getUpdateQuickLoginParams(userid: String, username: String, password: String, email: String): Map<String, String?> {

        val KEY_PARAM_USER_ID = "user_id"
        val KEY_PARAM_USERNAME = "username"
        val KEY_PARAM_PASSWORD = "password"
        val KEY_PARAM_EMAIL = "email"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS_VERSION = "device_os_version"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_CARRIER = "carrier"

        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(userid))
            params[KEY_PARAM_USER_ID] = userid
        if (!TextUtils.isEmpty(username))
            params[KEY_PARAM_USERNAME] = username
        if (!TextUtils.isEmpty(password))
            params[KEY_PARAM_PASSWORD] = password
        if (!TextUtils.isEmpty(email))
            params[KEY_PARAM_EMAIL] = email
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_DEVICE_OS_VERSION] = Constants.OS_VERSION
        params[KEY_PARAM_CARRIER] = Utils.getCarrier(context)
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
   * Log In App Purchase
   */
    fun logInAppPurchase(tag: String?, accessToken: String?, partnerInfo: String, amount: String, transactionId: String,
                         description: String, verificationInfo: String,
                         success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Guarded by the same connectivity check and toast as loginGoogle. The token and key go in
        // the query string and the purchase details in the body.
        if (Utils.isNetworkAvailable(this.context)) {
            val endpoint = String.format("%1\$s/billingapiv4/server/from_inapp.aspx?access_token=%2\$s&api_key=%3\$s", apiDomain, accessToken, apiKey)
            val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getLogInAppPurchaseParams(amount, partnerInfo,
                    transactionId, description, verificationInfo), success, error)
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    1,
                    1.0f
            )
            jsObjRequest.tag = tag
            requestQueue!!.add(jsObjRequest)
        } else {
            Toast.makeText(this.context, this.context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The parameter order differs from the caller's signature: amount comes first here, and
     * logInAppPurchase passes its arguments in this order so they stay matched. All purchase
     * values are put unconditionally, even when empty.
     */
    private fun getLogInAppPurchaseParams(amount: String, partnerInfo: String, transactionId: String, description: String,
                                          verificationInfo: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_AMOUNT = "amount"
        val KEY_PARAM_TRANSACTION_ID = "transaction_id"
        val KEY_PARAM_DESCRIPTION = "description"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_VERIFICATION_INFO = "verification_info"
        val KEY_PARAM_PARTNER_INFO = "partner_info"
        val KEY_PARAM_DEVICE_ID = "device_id"

        val params = HashMap<String, String?>()

        params[KEY_PARAM_AMOUNT] = amount
        params[KEY_PARAM_TRANSACTION_ID] = transactionId
        params[KEY_PARAM_DESCRIPTION] = description
        params[KEY_PARAM_DEVICE_OS] = "android"
        params[KEY_PARAM_VERIFICATION_INFO] = verificationInfo
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_PARTNER_INFO] = partnerInfo
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Builds an avatar path from a numeric id using two directory levels, id / 1,000,000 and id /
     * 1000, both truncated. For example, 123456789 gives
     * 123/123456/123456789/123456789.png.200.200.cache after the base path. A null, empty or
     * non-numeric id makes BigInteger throw, and the catch returns an empty string.
     */
    fun getAvatarLink(userId: String?): String {
        try {
            val id = BigInteger(userId)
            return "http://avatar.cdn.example/avatar/account/" +
                    id.divide(BigInteger("1000000")).toString() + "/" +
                    id.divide(BigInteger("1000")) + "/" +
                    id.toString() + "/" + id.toString() +
                    ".png.200.200.cache"
        } catch (e: Exception) {
            return ""
        }
    }


    /*
       * Check user information by username
       * @username
       */
    fun checkUserInfo(tag: String?, username: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Looks up an account by username. The builder drops an empty username, so the request
        // then carries only the agency and tracking fields.
        val endpoint = String.format("%1\$s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getCheckInfoParams(username),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    private fun getCheckInfoParams(username: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_USER_NAME = "username"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(username))
            params[KEY_PARAM_USER_NAME] = username
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
      * Check last digits mobile
      * @username
      * @lastDigit
      */
    fun checkLastDigitsMobile(tag: String?, username: String, lastDigit: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        // The first of three calls to the same forgot_by_mobile endpoint, told apart only by the
        // step field. Step 1 here sends the last digits, step 2 in checkOTPInResetPass adds the
        // OTP, and step 3 in resetPassByMobile adds the new password.
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getCheckLastDigitsMobileParams(username, lastDigit),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    private fun getCheckLastDigitsMobileParams(username: String, lastDigit: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_USER_NAME = "username"
        val KEY_PARAM_STEP = "step"
        val KEY_PARAM_LAST_DIGITS = "hidemobile"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_USER_NAME] = username
        // The step value selects the stage on the shared endpoint. The last digits go under the
        // hidemobile key.
        params[KEY_PARAM_STEP] = "1"
        params[KEY_PARAM_LAST_DIGITS] = lastDigit
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
      * Reset pass by email
     * @username
      */
    fun resetPassByEmail(tag: String?, username: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        // Posts only the username with the agency and tracking fields. The username is sent even
        // when empty.
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_email.aspx?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getResetPassByEmailParams(username),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    private fun getResetPassByEmailParams(username: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_USER_NAME = "username"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_USER_NAME] = username
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
   * Check OTP in Reset Pass
   * @username
   * @otp
   * @lastDigits is last digits of the mobile number
   */
    fun checkOTPInResetPass(tag: String?, username: String, otp: String, lastDigits: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Step 2 of the mobile reset sequence: it sends username, OTP and last digits to the same
        // endpoint as steps 1 and 3.
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getCheckOTPInResetPassParams(username, otp, lastDigits),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Three-argument overload used by step 2; Kotlin chooses between the two overloads by the
     * number of arguments.
     */
    private fun getCheckOTPInResetPassParams(username: String, otp: String, lastDigits: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_USER_NAME = "username"
        val KEY_PARAM_STEP = "step"
        val KEY_PARAM_LAST_DIGITS = "hidemobile"
        val KEY_PARAM_OTP = "otp"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_USER_NAME] = username
        params[KEY_PARAM_STEP] = "2"
        params[KEY_PARAM_OTP] = otp
        params[KEY_PARAM_LAST_DIGITS] = lastDigits
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /*
     * Reset Pass By Mobile OTP
     * @username
     * @last digit
     * @otp
     */
    fun resetPassByMobile(tag: String?, username: String, otp: String, lastDigits: String, newPassword: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Step 3: sends the same OTP and last digits as step 2 plus the new password, through the
        // four-argument builder overload.
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getCheckOTPInResetPassParams(username, otp, lastDigits, newPassword),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Identical to the step 2 builder except for step 3 and new_password, so any change to the
     * shared keys has to be made in both.
     */
    private fun getCheckOTPInResetPassParams(username: String, otp: String, lastDigits: String, newPassword: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_USER_NAME = "username"
        val KEY_PARAM_STEP = "step"
        val KEY_PARAM_LAST_DIGITS = "hidemobile"
        val KEY_PARAM_NEW_PASSWORD = "new_password"
        val KEY_PARAM_OTP = "otp"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_USER_NAME] = username
        params[KEY_PARAM_STEP] = "3"
        params[KEY_PARAM_OTP] = otp
        params[KEY_PARAM_LAST_DIGITS] = lastDigits
        params[KEY_PARAM_NEW_PASSWORD] = newPassword
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
   * Update Passport Or Password, Email, Mobile
   */
    fun updatePassport(tag: String?, accessToken: String?, passport: String, oldPassport: String,
                       email: String, mobile: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Posts whichever of passport, old_passport, email and mobile are non-empty, with the
        // token and key in the query string and full device data in the body.
        val endpoint = String.format("%1\$s/accountapiv4/server/change_passport.aspx?access_token=%2\$s&api_key=%3\$s", apiDomain, accessToken, apiKey)
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getUpdatePassportParams(passport, oldPassport, email, mobile),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * No field is required here: each of the four account values is added only when non-empty, and
     * the device, OS, carrier and version fields are always added.
     */
    private fun getUpdatePassportParams(passport: String, oldPassport: String, email: String, mobile: String): Map<String, String?> {

        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"
        val KEY_PARAM_PASSPORT = "passport"
        val KEY_PARAM_OLD_PASSPORT = "old_passport"
        val KEY_PARAM_EMAIL = "email"
        val KEY_PARAM_MOBILE = "mobile"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_OS_VERSION = "device_os_version"
        val KEY_PARAM_OS = "device_os"
        val KEY_PARAM_CARRIER = "carrier"
        val KEY_PARAM_CLIENT_VERSION = "client_version"
        val KEY_PARAM_AGENCY_ID = "agency_id"


        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(passport))
            params[KEY_PARAM_PASSPORT] = passport
        if (!TextUtils.isEmpty(oldPassport))
            params[KEY_PARAM_OLD_PASSPORT] = oldPassport
        if (!TextUtils.isEmpty(email))
            params[KEY_PARAM_EMAIL] = email
        if (!TextUtils.isEmpty(mobile))
            params[KEY_PARAM_MOBILE] = mobile
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_OS] = "android"
        params[KEY_PARAM_OS_VERSION] = Constants.OS_VERSION
        params[KEY_PARAM_CARRIER] = Utils.getCarrier(context)
        params[KEY_PARAM_CLIENT_VERSION] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /*
  * Upload Image
  */


    fun uploadImage(accessToken: String?, image: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Sends a base64 image string. It gets a 30000 ms initial timeout instead of 10000, so
        // with one retry at multiplier 1.0 the retry waits 60000 ms.
        if (Utils.isNetworkAvailable(this.context)) {
            val endpoint = String.format("%1\$s/accountapiv4/server/upload_image.aspx?api_key=%2\$s&access_token=%3\$s", apiDomain, apiKey, accessToken)
            val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getUploadImageParams(image, accessToken),
                    success, error)
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                    30 * 1000,
                    1,
                    1.0f
            )
            requestQueue!!.add(jsObjRequest)
        } else {
            Toast.makeText(this.context, this.context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Puts the key and token from the query string into the body again, next to the image string
     * under ibase64. None of the agency, device or tracking fields is added.
     */
    private fun getUploadImageParams(stringBase64: String?, token: String?): Map<String, String?> {

        val KEY_PARAM_API_KEY = "api_key"
        val KEY_PARAM_ACCESS_TOKEN = "access_token"
        val KEY_PARAM_IMAGE = "ibase64"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_API_KEY] = apiKey
        params[KEY_PARAM_ACCESS_TOKEN] = token
        params[KEY_PARAM_IMAGE] = stringBase64
        return params
    }


// Web Purchase


    fun getWebPurchase(tag: String?, accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Uses a fixed tracking host instead of apiDomain, so neither the sandbox flag nor the
        // reachability probe changes where it goes. It is sent as a GET with an empty parameter
        // map.
        val endpoint = String.format("https://s.tracking.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s", apiKey, accessToken)
        Log.i(TAG, "endpoint - getWebPurchase " + endpoint.substringBefore('?'))
        val jsObjRequest = SplayJsonRequest(Request.Method.GET, endpoint, HashMap(),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    fun savePurchase(tag: String?, accessToken: String?, transactionId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Same fixed host as getWebPurchase, but as a POST. The transaction id appears both in the
        // query, as lastTransactionId, and in the body, as transaction_id.
        val endpoint = String.format("https://s.tracking.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s&lastTransactionId=%3\$s", apiKey, accessToken, transactionId)
        Log.i(TAG, "endpoint - savePurchase " + endpoint.substringBefore('?'))
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getSavePurchaseParams(accessToken, transactionId),
                success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                1,
                1.0f
        )
        jsObjRequest.tag = tag
        requestQueue!!.add(jsObjRequest)
    }

    /**
     * Repeats the key, token and transaction id in the body next to the device, agency and
     * tracking fields. Null arguments are stored as null entries.
     */
    private fun getSavePurchaseParams(accessToken: String?, transactionId: String?): Map<String, String?> {

        val KEY_PARAM_API_KEY = "api_key"
        val KEY_PARAM_TRANSACTION_ID = "transaction_id"
        val KEY_PARAM_ACCESS_TOKEN = "access_token"
        val KEY_PARAM_DEVICE_ID = "device_id"
        val KEY_PARAM_DEVICE_OS = "device_os"
        val KEY_PARAM_AGENCY_ID = "agency_id"
        val KEY_PARAM_LOCAL_AGENCY_ID = "local_agency_id"
        val KEY_PARAM_TRACKING_ID = "tracking_id"

        val params = HashMap<String, String?>()
        params[KEY_PARAM_API_KEY] = apiKey
        params[KEY_PARAM_TRANSACTION_ID] = transactionId
        params[KEY_PARAM_ACCESS_TOKEN] = accessToken
        params[KEY_PARAM_DEVICE_ID] = Utils.getDeviceId(context)
        params[KEY_PARAM_DEVICE_OS] = "android"
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        if (!TextUtils.isEmpty(this.clientAgencyId))
            params[KEY_PARAM_LOCAL_AGENCY_ID] = this.clientAgencyId
        params[KEY_PARAM_TRACKING_ID] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    fun sendDataToVTCServer(eventName: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?, isFirstLogin: Boolean) {
        // Posts an event record to a fixed log URL that ignores apiDomain. This request
        // constructor also receives apiKey, and the parameter map holds non-string values such as
        // the wifi boolean.
        val endpoint = "https://s.tracking.example/ads/v1/log"
        val jsObjRequest = SplayJsonRequest(Request.Method.POST, endpoint, getDataToVTCServerParams(endpoint, eventName, isFirstLogin),
                this.apiKey, success, error)
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0f
        )
        jsObjRequest.body
        requestQueue!!.add(jsObjRequest)
    }


    /**
     * Collects device, network and account data for one event, and echoes the url argument under
     * orignalUrl. When isFirstLogin is true, the stored user id and name are left out, so the
     * event carries no account fields; otherwise both come from preferences.
     */
    private fun getDataToVTCServerParams(url: String, eventName: String, isFirstLogin: Boolean): Map<String, Any?> {

        val KEY_PARAM_OPERATOR_NAME = "operatorName"
        val KEY_PARAM_DEVICE_OS_VERSION = "osVersion"
        val KEY_PARAM_DEVICE_OS = "platform"
        val KEY_PARAM_AGENCY_ID = "agency_id"

        val KEY_WIFI = "wifi"
        val KEY_CARRIER = "carrier"
        val KEY_ORIGINAL_URL = "orignalUrl"
        val KEY_DEVICE_TYPE = "deviceType"
        val KEY_USER_AGENT = "userAgent"
        val KEY_HTTP_REFERRER = "httpReferrer"
        val KEY_AD_ID = "advertisingId"
        val KEY_ACCOUNT_ID = "accountId"
        val KEY_ACCOUNT_NAME = "accountName"
        val KEY_DEEP_LINK = "deepLink"
        val KEY_EVENT_NAME = "eventName"
        val KEY_APPFLYERS_ID = "appflyersId"
        val KEY_CLIENT_IP = "clientIp"
        val KEY_PACKAGE_NAME = "packageName"


        val params = HashMap<String, Any?>()

        // The client IP is read from preferences rather than from the network, so whatever value
        // was stored earlier is the one sent.
        params[KEY_CLIENT_IP] = splayPreferenceHelper!!.clientIp
        params[KEY_PARAM_DEVICE_OS] = "android"
        // Stored as a Boolean, which is why this map is typed Any? rather than String?.
        params[KEY_WIFI] = isWifiConnected()
        params[KEY_PARAM_OPERATOR_NAME] = Utils.getOperatorName(context)
        params[KEY_CARRIER] = Utils.getCarrier(this.context)
        params[KEY_ORIGINAL_URL] = url
        params[KEY_DEVICE_TYPE] = Build.MODEL
        params[KEY_PARAM_DEVICE_OS_VERSION] = Build.VERSION.RELEASE
        // System.getProperty returns null for an unset property, and a null is kept as a null
        // entry.
        params[KEY_USER_AGENT] = System.getProperty("http.agent")
        params[KEY_HTTP_REFERRER] = ""
        params[KEY_AD_ID] = splayPreferenceHelper!!.googleAdvertising
        if (!isFirstLogin) {
            params[KEY_ACCOUNT_ID] = splayPreferenceHelper!!.getUserId()
            params[KEY_ACCOUNT_NAME] = splayPreferenceHelper!!.userName
        }

        // Only agency_id is sent here; local_agency_id is not part of the event record.
        if (!TextUtils.isEmpty(this.splayAgencyId))
            params[KEY_PARAM_AGENCY_ID] = this.splayAgencyId
        params[KEY_DEEP_LINK] = ""
        params[KEY_EVENT_NAME] = eventName
        params[KEY_APPFLYERS_ID] = splayPreferenceHelper!!.appsFlyerId
        params[KEY_PACKAGE_NAME] = splayPreferenceHelper!!.packageName


        return params
    }

    /**
     * True only when the currently active network is Wi-Fi. No active network gives false, and a
     * Wi-Fi link that is not the active network does not count.
     */
    private fun isWifiConnected(): Boolean {
        val connManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Cancels pending requests whose tag is the same object as the argument, since Volley compares
     * tags by reference. It therefore reaches only the methods that set a tag, and it does nothing
     * before the shared queue exists.
     */
    fun cancelRequests(tag: Any?) {
        if (requestQueue != null)
            requestQueue!!.cancelAll(tag)
    }

    /**
     * Single-method callback from apiDomainTask to getRemoteConfiguration that carries the probed
     * host.
     */
    private interface ApiDomainInterface {
        fun callback(defaultApiDomain: String?)
    }

    companion object {
        private val TAG = SplayNetworkHelper::class.java.simpleName
        /**
         * Created lazily by getInstance. The getter does not call init, so callers still need to call
         * init on it before sending requests.
         */
        private var defaultInstance: SplayNetworkHelper? = null
        const val maxAttempt = 10

        /**
         * Shared by all instances and set by init and by the lazy lookups. Its setter is
         * restricted, so outside code can only read it.
         */
        var requestQueue: RequestQueue? = null
            protected set

        /**
         * Double-checked creation: the outer null test skips locking once the helper exists, and
         * the inner test stops two threads that both saw null from each building a helper.
         */
        fun getInstance(): SplayNetworkHelper? {
                if (defaultInstance == null) {
                    synchronized(SplayNetworkHelper::class.java) {
                        if (defaultInstance == null) {
                            defaultInstance = SplayNetworkHelper()
                        }
                    }
                }
                return defaultInstance
            }
    }

}
