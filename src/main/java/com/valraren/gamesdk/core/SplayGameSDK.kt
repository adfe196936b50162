/*
 * Serves as the game's single entry point to the SDK: it sets up analytics, login and logout,
 * purchase reporting and image upload around one shared instance that the companion object keeps.
 * `init` must run first, because it stores the host `Activity` in `appContext`, builds the
 * network, preference and log helpers and the analytics loggers, and then starts the asynchronous
 * remote-config request. The config callbacks fill `configuration` from the server, from the
 * encrypted cache or from a default. `showLoginForm` then checks the device and either opens
 * `AuthenActivity` or broadcasts a result. Outcomes reach the game as `LocalBroadcastManager`
 * intents, or as activity results under request code 10024, which `handleActivityResult` turns
 * into a cancel broadcast. One-shot events are guarded by persisted flags, so each fires at most
 * once per install.
 */
package com.valraren.gamesdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.igaworks.v2.core.AdBrixRm
import com.igaworks.v2.core.application.AbxActivityHelper
import com.igaworks.v2.core.application.AbxActivityLifecycleCallbacks
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.Arrays
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is protected, so code outside this class's hierarchy reaches the object only
 * through `init`, which creates it on first call, and through `instance`, which returns the stored
 * one. Every instance method dereferences helpers with `!!`, so each one throws a
 * `NullPointerException` if called before `init` has assigned them.
 */
class SplayGameSDK protected constructor() {
    /**
     * `init` keeps the keys here as well as in preferences, so `showLoginForm` can re-run `init`
     * with them and both config callbacks can write them back into preferences after a config is
     * loaded.
     */
    var apiKey: String? = null
    var sandboxApiKey: String? = null

    /**
     * All four helpers below start as null and are assigned only in `init`; `getAvatarLink` and
     * `uploadImage` are the only methods that check them before use.
     */
    var nwHelper: SplayNetworkHelper? = null
    var preferenceHelper: SplayPrefHelper? = null
    var configuration: SplayConfig? = null
    var logger: SplayLogHelper? = null

    var autoLogin = true

    /**
     * A single progress dialog is shared by `openDialog`, the exception path of `savedUserServer`
     * and `closeDialog`; every network listener calls `closeDialog` first, so whichever response
     * arrives dismisses it.
     */
    private var dialog: ProgressDialog? = null

    /**
     * These loggers are set in `init` and read through `defaultInstance` by `sentEventToServer`
     * and `trackFirstOpen`, so those calls need `init` to have finished.
     */
    private var fbLogger: AppEventsLogger? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * `onGetConfigSuccess` calls this with the server's `isShowLog` flag; the offline fallback
     * never changes the stored logging setting.
     */
    fun setEnableLog(enableLog: Boolean) {
        preferenceHelper!!.setEnableLogging(enableLog)
    }

    /**
     * Complete first level event
     * app calls when user completed first level in app, only logged once.
     *
     * @param context the activity context
     * @param userId  the user id
     * @param success is success or not
     */
    fun trackFirstCompleteLevel(context: Context?, userId: String?,
                                success: Boolean) {
        // The flag defaults to true, meaning "not yet sent", and is set to false before any
        // logging. The first call reads true, writes false and sends; every later call reads false
        // and does nothing, even if a sink threw during the first call. A null context skips
        // everything, including the flag write.
        if (context != null && SharedPrefHelper.readBoolean(context, "FIRST_COMPLETE_LEVEL", true)) {
            SharedPrefHelper.writeBoolean(context, "FIRST_COMPLETE_LEVEL", false)

            // Analytics is prepared lazily here so the event can be logged even when `init` was
            // never called; the server upload a few lines down still needs `init`.
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            // Four sinks receive the event: the analytics helper with the user id and success
            // flag, the network helper's event upload using the shared login listeners, and AdBrix
            // by event name alone.
            AnalyticsHelper.logCompleteFirstLevelEvent(userId, success)
            //Log event for VTC server
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(VTC_COMPLETE_FIRST_LEVEL, onLoginSuccess(), onLoginError(), false)

            //Track event for AdBrix
            AdBrixRm.event(VTC_COMPLETE_FIRST_LEVEL)
        }
    }

    /**
     * Completed tutorial
     *
     * @param context the activity context
     * @param userId  the user id
     * @param success is success or not
     */
    fun trackCompleteTutorial(context: Context?, userId: String?,
                              success: Boolean) {
        // This uses its own preference key, so the tutorial event is limited independently of the
        // first-level and over-tutorial events; each fires at most once per install.
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_TUTORIAL", true)) {
            SharedPrefHelper.writeBoolean(context, "COMPLETE_TUTORIAL", false)

            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)

            //Log event for VTC server
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(VTC_COMPLETE_TUTORIAL, onLoginSuccess(), onLoginError(), false)

            //Track event for AdBrix
            AdBrixRm.event(VTC_COMPLETE_TUTORIAL)
        }
    }

    /**
     * Completed over tutorial
     *
     * @param context the activity context
     * @param userId  the user id
     * @param success is success or not
     */
    fun trackCompleteOverTutorial(context: Context?, userId: String?,
                                  success: Boolean) {
        // This follows the same once-only pattern as the two methods above, under a third
        // preference key.
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_OVER_TUTORIAL", true)) {
            SharedPrefHelper.writeBoolean(context, "COMPLETE_OVER_TUTORIAL", false)

            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedOverTutorialEvent(userId, success)

            //Log event for VTC server
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(VTC_COMPLETE_OVER_TUTORIAL, onLoginSuccess(), onLoginError(), false)

            //Track event for AdBrix
            AdBrixRm.event(VTC_COMPLETE_OVER_TUTORIAL)
        }
    }

    /**
     * Track Event
     *
     * @param context   Activity context
     * @param eventName name of the event to track
     */
    fun trackEvent(context: Context?, eventName: String?) {
        // Only when a context is given does this prepare analytics and dispatch; a null context
        // returns after the log line without any logging or upload.
        Log.i(TAG, "trackEvent")
        if (context != null) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            // Only the six listed event constants are accepted, and each branch hands off to
            // `sentEventToServer` and returns at once. A null or unlisted name falls through to
            // the "Event name not exist" log and is sent nowhere.
            if (eventName != null) {
                when (eventName) {
                    VTC_COMPLETE_EXTRACT_OBB -> {
                        sentEventToServer(context, VTC_COMPLETE_EXTRACT_OBB)
                        return
                    }
                    VTC_COMPLETE_LOAD_ROLE -> {
                        sentEventToServer(context, VTC_COMPLETE_LOAD_ROLE)
                        return
                    }
                    VTC_COMPLETE_LOAD_SERVER_LIST -> {
                        sentEventToServer(context, VTC_COMPLETE_LOAD_SERVER_LIST)
                        return
                    }
                    VTC_COMPLETE_FIRST_UPDATE -> {
                        sentEventToServer(context, VTC_COMPLETE_FIRST_UPDATE)
                        return
                    }
                    VTC_COMPLETE_CREATE_ROLE -> {
                        sentEventToServer(context, VTC_COMPLETE_CREATE_ROLE)
                        return
                    }
                    VTC_COMPLETE_LOAD_SDK -> {
                        sentEventToServer(context, VTC_COMPLETE_LOAD_SDK)
                        return
                    }
                }
            }
            Log.i(TAG, "Event name not exist")
        }
    }

    /**
     * The event name itself is the preference key, so each accepted name fires once per install.
     * The flag is cleared before the fan-out to AppsFlyer, Facebook, Firebase, the network helper
     * and AdBrix. These calls go through `appContext` and `defaultInstance`, so they throw if
     * `init` has not run.
     */
    private fun sentEventToServer(context: Context?, eventName: String) {
        Log.i(TAG, "sentEventToServer")
        if (context != null && SharedPrefHelper.readBoolean(context, eventName, true)) {
            SharedPrefHelper.writeBoolean(context, eventName, false)

            //Track event for AppsFlyer
            AppsFlyerLib.getInstance().trackEvent(appContext, eventName, null)

            //Track event for Facebook
            defaultInstance!!.fbLogger!!.logEvent(eventName, null)

            //Track event for Firebase
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, null)

            //Log event for VTC server
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(eventName, onLoginSuccess(), onLoginError(), false)

            //Track event for AdBrix
            AdBrixRm.event(eventName)

        } else {
            Log.i(TAG, "$eventName have been called one time")
        }
    }

    /**
     * Get device ID
     *
     * @param context application context
     * @return device ID
     */
    fun getDeviceID(context: Context?): String? {
        // This reads the "DEVICE_ID" preference written elsewhere and falls back to an empty
        // string, both when it is unset and when the context is null.
        return if (context != null) SharedPrefHelper.readString(context, "DEVICE_ID", "") else ""
    }

    /**
     * Set preference for api key
     *
     * @param apiKey valid api key that will be saved.
     */
    fun setApiKeyPreference(apiKey: String?) {
        // A null key is written as an empty string with a warning instead of being skipped, so any
        // key stored earlier is always overwritten.
        if (apiKey != null) {
            preferenceHelper!!.setApiKey(apiKey)
        } else {
            preferenceHelper!!.setApiKey("")
            Log.w(TAG, "apiKey is null")
        }
    }

    /**
     * Set preference for sandbox api key
     *
     * @param sandboxApiKey valid api key that will be saved.
     */
    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        // This mirrors `setApiKeyPreference` for the sandbox key, with the same overwrite-on-null
        // behaviour.
        if (sandboxApiKey != null) {
            preferenceHelper!!.setSandboxApiKey(sandboxApiKey)
        } else {
            preferenceHelper!!.setSandboxApiKey("")
            Log.w(TAG, "SandboxApiKey is null")
        }
    }

    /**
     * SDK will check the saved user on server
     */
    fun showLoginForm() {
        // Before any SDK call, this checks connectivity through `appContext`, so it needs an
        // earlier `init`.
        Log.i(TAG, "#showLoginForm")

        if (Utils.isNetworkAvailable(appContext)) {
            // A missing configuration means the earlier config request has not answered yet or
            // failed without a fallback. `init` is run again with the stored keys, and
            // `savedUserServer` runs on the main thread 3000 ms later, so the new request's answer
            // can set `configuration` before it is checked.
            if (configuration == null) { //re-call method init
                Log.i(TAG, "call again method init")
                init(appContext!!, defaultInstance!!.apiKey, defaultInstance!!.sandboxApiKey)
                Handler(Looper.getMainLooper()).postDelayed({ savedUserServer() }, 3000)
                return
            }
            // Whether configuration is now set or not, `savedUserServer` decides what happens
            // next: a login-error broadcast or a device check.
            savedUserServer()
        } else {
            Log.i(TAG, "Network error")
            // Offline, the user only sees a toast; no broadcast is sent, so a listener waiting for
            // a login result hears nothing.
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Invite facebook
     *
     * @param context  ctx
     * @param listener listener facebook invite
     */
    fun inviteFacebook(context: Context?, listener: OnInviteFacebookListener) {
        // A fresh `CallbackManager` replaces the shared one on every call; `handleActivityResult`
        // forwards non-SDK results to whichever manager is current. The log-out first makes sure
        // the read-permission login runs again and reaches `InviteFacebookCallback`.
        mFbCallBackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().registerCallback(mFbCallBackManager, InviteFacebookCallback(context, listener))
        // A context that is not an `Activity` fails this cast with a `ClassCastException`, and
        // nothing here catches it.
        LoginManager.getInstance().logInWithReadPermissions(context as Activity?, Arrays.asList("email", "public_profile"))
    }

    /**
     * Post facebook
     *
     * @param contentLink content share
     * @param ctx         [Context]
     * @param listener    [OnPostFacebookListener]
     */
    fun postFacebook(contentLink: String?, ctx: Context?, listener: OnPostFacebookListener?) {
        // Any exception is reported once through `listener.onError`, including the `Activity` cast
        // failing. When `ShareDialog.canShow` is false, nothing is shown and the listener is never
        // called.
        try {
            mFbCallBackManager = CallbackManager.Factory.create()
            // The callback manager stored just above receives the share result through
            // `handleActivityResult`, which passes it to `PostFacebookCallback`.
            val shareDialog = ShareDialog(ctx as Activity)
            shareDialog.registerCallback(mFbCallBackManager, PostFacebookCallback(listener))

            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val linkContent = ShareLinkContent.Builder().setContentUrl(Uri.parse(contentLink)).build()
                shareDialog.show(linkContent)
            }
        } catch (e: Exception) {
            if (null != listener) {
                listener.onError("Exception " + e.message)
            }
        }
    }

    /**
     * Buy inapp item
     *
     * @param productId productId get from google order
     * @param orderId   orderId get from google order
     */
    fun buyInAppItem(productId: String, orderId: String) {
        // The product and order ids are written through the error log level, whatever the outcome.
        logger!!.error("IAP", "$productId--$orderId")
        // Account type 1 is the guest case, going by the branch comment. Every other value,
        // including an unset one, opens `AuthenActivity` on the payment fragment with both ids as
        // extras.
        if (preferenceHelper!!.accountType != 1) { //Open payment page
            val intent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putString("fragment_name", "frag_payment")
            bundle.putString("order_id", orderId)
            bundle.putString("product_id", productId)
            intent.putExtras(bundle)
            appContext!!.startActivity(intent)
        } else { //Guest account
            // Guests get a dialog instead of the payment page; OK in it opens the guest
            // registration screen.
            DialogManager.showGuestLoginPaymentDialog(appContext!!, BuyInAppItemClick())
        }
    }

    /**
     * This handler has one effect: dismissing the guest payment dialog. The second parameter is
     * ignored.
     */
    private inner class BuyInAppItemDialogClick {

        fun onOkClick(dialog: DialogInterface?, productId: String?) {
            dialog!!.dismiss()
        }
    }

    /**
     * Remote config from server
     */
    private fun config() {
        // The request is asynchronous, so this returns before `configuration` changes. `init`
        // relies on the two listeners below to fill it.
        Log.i(TAG, "#getConfig")
        if (Utils.isNetworkAvailable(appContext)) {
            try {
                // Only exceptions thrown while building or queueing the request are caught here;
                // server and network failures arrive through `onGetConfigError`.
                nwHelper!!.getRemoteConfiguration(onGetConfigSuccess(), onGetConfigError())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every config response dismisses the shared progress dialog, whatever its content.
     */
    private fun onGetConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(TAG, "onGetConfigSuccess = $response")
                logger!!.info(TAG, response.toString())
                closeDialog()
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Both checks must pass. For example, `status` true with `error_code` 3 goes to
                // the error branch and logs the message. A missing `status` reads as false and a
                // missing `error_code` as 0.
                if (status && errorCode == 0) {
                    if (!TextUtils.isEmpty(response.toString())) { //Save config file
                        val value = response.toString()
                        // The raw response is cached encrypted under "config.sdk", so
                        // `onGetConfigError` can restore the last good configuration when offline.
                        Utils.encrypt(value, "config.sdk", appContext)
                        //Log event
                        AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                        // The keys are written back after parsing, so preferences hold the keys
                        // given to the most recent `init` once a config is in place.
                        configuration = SplayConfig.parseConfiguration(response)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                        setEnableLog(configuration!!.isShowLog)
                    }
                } else { //Log event sendEvent
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_get_config", "error", Utils.standardizeLog(message)!!)
                }
            }
        }
    }

    /**
     * On any network failure, a connection-error analytics event is sent first, labelled with the
     * cause's message when there is one. Then `configuration` is rebuilt locally.
     */
    private fun onGetConfigError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Log.i(TAG, "onGetConfigError")
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val value = Utils.standardizeLog("" + error.cause!!.message)
                        AnalyticsHelper.sendEvent("api_get_config", "connection_error", value!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                }

                closeDialog()
                //Get config from saved file
                try {
                    // The fallback order is the cached encrypted config first, then a default. An
                    // exception in decrypting or parsing keeps a configuration already set, else
                    // the default.
                    val strConfig = Utils.decrypt("config.sdk", appContext)
                    if (!TextUtils.isEmpty(strConfig)) {
                        val jsonObject = JSONObject(strConfig!!)
                        configuration = SplayConfig.parseConfiguration(jsonObject)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    } else { //Default config
                        // The default configuration lists only "LOGIN_SCOIN" among its login
                        // methods; `checkDeviceErrorListener` and `logoutSuccess` pass that list
                        // on to `AuthenActivity`.
                        configuration = SplayConfig()
                        val listMethods = ArrayList<String>()
                        listMethods.add("LOGIN_SCOIN")
                        configuration!!.loginMethods = listMethods
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    }
                } catch (e: Exception) {
                    // A cached config that cannot be parsed leaves the default in place of none.
                    if (configuration == null) {
                        configuration = SplayConfig()
                        configuration!!.loginMethods = arrayListOf("LOGIN_SCOIN")
                    }
                }
            }
        }
    }

    /**
     * SDK will call Logout API, if success, user in SDK will logout
     *
     * @param isShowLogin: Is show login form or not
     */
    fun logout(isShowLogin: Boolean) {
        // The user id is read before anything is cleared, because `logoutSuccess` and
        // `logoutError` both clear preferences. Facebook and Google sessions are signed out
        // locally whatever the server later answers.
        val userId = preferenceHelper!!.getUserId()
        LoginManager.getInstance().logOut()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        GoogleSignIn.getClient(appContext!!, gso).signOut()
        // With a stored user id, the server decides the outcome through the two listeners. Without
        // one, a logout-success broadcast goes out at once and preferences are left untouched.
        if (!TextUtils.isEmpty(userId)) { //Call API logout server
            nwHelper!!.logout(userId, logoutSuccess(isShowLogin, appContext!!), logoutError())
        } else {
            val intent = Intent("com.splay.logout.success")
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
        }
    }

    /**
     * Crashlytics collection is switched on here; a failure is only logged, and `init` carries on.
     */
    fun initCrashlytic(context: Context?) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
        } catch (e: Exception) {
            Log.e(TAG, "Crashlytic Init: " + e.message)
        }
    }

    /**
     * Track facebook install
     *
     * @param context application context
     */
    private fun trackFBInstall(context: Context) {
        // This starts the Facebook SDK and records an app activation; exceptions are logged and
        // ignored so `init` continues.
        try {
            FacebookSdk.sdkInitialize(context)
            AppEventsLogger.activateApp(context)
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    /**
     * Saved user server
     */
    private fun savedUserServer() {
        // The network helper is dereferenced here, so this is reached only after `init`, through
        // `showLoginForm`.
        Log.i(TAG, "#getSavedUserServer")
        try {
            // A null configuration ends the flow with a "com.splay.login.error" broadcast carrying
            // a "Client_Error" message, plus a network toast; no request is made.
            if (configuration == null) {
                Log.i(TAG, "#getSavedUserServer - configuration is null")
                val intent = Intent("com.splay.login.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Client_Error: configuration is null")
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            } else {
                Log.i(TAG, "#getSavedUserServer - checkDevice")
                // Both listeners close the dialog first. The error listener resets the user and
                // shows the login screen.
                nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
            }
        } catch (e: Exception) {
            // If anything above throws, a loading dialog is shown unless the host `Activity` is
            // finishing, and `checkDevice` is tried once more. An exception from that second call
            // is not caught here.
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext)
                dialog!!.setMessage(appContext!!.getString(R.string.loading))
                dialog!!.show()
            }
            nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
        }
    }

    /**
     * This returns a new `CheckDeviceListener` holding this instance.
     */
    private fun checkDeviceSuccessListener(): Response.Listener<JSONObject> {
        return CheckDeviceListener(this)
    }

    /**
     * A failed device check counts as having no valid saved session.
     */
    private fun checkDeviceErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {

            override fun onErrorResponse(e: VolleyError) {
                closeDialog()
                if (e.cause != null) {
                    if (!TextUtils.isEmpty(e.cause!!.message)) {
                        val value = Utils.standardizeLog(e.cause!!.message!!)
                        AnalyticsHelper.sendEvent("api_check_device", "connection_error", value!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_check_device", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "connection_error", "connection_error")
                }

                //Clear preference userInfo
                preferenceHelper!!.clear()
                //Show login screen
                val intent = Intent(appContext, AuthenActivity::class.java)
                val bundle = Bundle()
                // The login methods come from whatever configuration is loaded, possibly the
                // "LOGIN_SCOIN"-only default, and `configuration!!` throws if none was ever set.
                val loginMethods = configuration!!.loginMethods
                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
                intent.putExtras(bundle)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Request code 10024 is the one `handleActivityResult` checks, so a cancelled
                // login there becomes a "com.splay.login.cancel" broadcast.
                appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
            }
        }
    }

    /**
     * On get user info success
     *
     * @param user [SplaySession]
     */
    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        // The returned listener completes login only when the server's profile has enough contact
        // data; otherwise it asks the user to update the account.
        return object : Response.Listener<JSONObject> {

            override fun onResponse(jsonObject: JSONObject) {
                logger!!.info(TAG, jsonObject.toString())
                closeDialog()
                try {
                    val status = jsonObject.optBoolean("status")
                    val errorCode = jsonObject.optInt("error_code")
                    if (status && errorCode == 0) {
                        //Log event
                        AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                        val dataObject = jsonObject.optJSONObject("data")
                        val mobile = dataObject.optString("mobile")
                        val email = dataObject.optString("email")
                        val fbEmail = dataObject.optString("facebook_email")
                        val ggEmail = dataObject.optString("google_email")
                        // `&&` binds tighter than `||`, so the update dialog shows when the mobile
                        // is empty or when all three emails are empty. For example, a non-empty
                        // mobile, an empty email and a non-empty Facebook email skips the dialog
                        // and broadcasts login success.
                        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(email) && TextUtils.isEmpty(fbEmail) && TextUtils.isEmpty(ggEmail)) {
                            showDialog(user)
                        } else {
                            //Only login if mobile and at least one email are set
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            // The session put in the success broadcast always carries an empty
                            // email, whatever the profile held.
                            user.email = ""
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                            Utils.showWelcomeMessage(appContext, user.userName)
                        }
                    } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                        val message = jsonObject.optString("message")
                        AnalyticsHelper.sendEvent("api_user_info", "error", Utils.standardizeLog(message)!!)
                    }
                } catch (e: Exception) {
                    // A missing or non-object "data" field throws here. The exception is logged to
                    // analytics only, so no login result is broadcast.
                    if (!TextUtils.isEmpty(e.message)) {
                        val value = Utils.standardizeLog(e.message!!)
                        AnalyticsHelper.sendEvent("api_user_info", "error", value!!)
                    }
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * On get user info error
     *
     * @param user [SplaySession]
     */
    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        // A network failure while fetching the profile does not block login: the given session is
        // broadcast as a success and the welcome message shown, skipping the contact-data check.
        return object : Response.ErrorListener {

            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val value = Utils.standardizeLog(error.cause!!.message!!)
                        AnalyticsHelper.sendEvent("api_user_info", "connection_error", value!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_user_info", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_user_info", "connection_error", "connection_error")
                }
                val intent = Intent("com.splay.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", user)
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                Utils.showWelcomeMessage(appContext, user.userName)
            }
        }
    }

    /**
     * On logout success
     *
     * @param isShowLogin: Is show login form or not
     * @param context      Activity context
     */
    private fun logoutSuccess(isShowLogin: Boolean, context: Context): Response.Listener<JSONObject> {
        // Every logout response dismisses the dialog first. `getString` throws `JSONException`
        // when "_code" is missing, which turns the response into a "com.splay.logout.error"
        // broadcast below.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            try {
                val code = response.getString("_code")
                if ("1" == code) {
                    AnalyticsHelper.sendEvent("api_log_out", "success", "success")
                    Log.e("Locale", "" + LocaleManager.getLanguage(context))
                    // The toast's language follows the stored locale: the "vi" language code picks
                    // the Vietnamese string resource, and any other value picks the default one.
                    if (TextUtils.equals(LocaleManager.getLanguage(context), "vi")) {
                        Toast.makeText(context, R.string.logout_success_vi, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show()
                    }
                    // Stored user info is cleared only when the server confirms the logout with
                    // code "1".
                    preferenceHelper!!.clear()
                    // With `isShowLogin`, the login screen opens before the success broadcast is
                    // sent, using request code 10024. A non-`Activity` context fails the cast, and
                    // nothing in this listener catches that exception.
                    if (isShowLogin) {
                        val intent = Intent(context, AuthenActivity::class.java)
                        val bundle = Bundle()
                        val loginMethods = configuration!!.loginMethods
                        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtras(bundle)
                        (context as Activity).startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                    }
                    val intent = Intent("com.splay.logout.success")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                } else {
                    AnalyticsHelper.sendEvent("api_log_out", "error", "error: $code")
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                AnalyticsHelper.sendEvent("api_log_out", "json_exception", "json_exception")
                val intent = Intent("com.splay.logout.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Server_Error: " + e.message)
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                e.printStackTrace()
            }
        }
    }

    /**
     * On logout error
     */
    private fun logoutError(): Response.ErrorListener {
        // On a network failure, user info is still cleared locally, and then
        // "com.splay.logout.error" goes out with "Network_Error", so the device counts as logged
        // out even though the server was not reached.
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val value = Utils.standardizeLog(error.cause!!.message!!)
                        AnalyticsHelper.sendEvent("api_log_out", "connection_error", value!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
                }
                //Clear preference userInfo
                preferenceHelper!!.clear()
                val intent = Intent("com.splay.logout.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Network_Error")
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
            }
        }
    }

    /**
     * This dialog handler carries the session, so the update-info screen receives the same user
     * that the profile check rejected.
     */
    private inner class ShowDialogClick {

        private var user: SplaySession? = null

        /**
         * Any object that is not a `SplaySession` fails this cast with a `ClassCastException` at
         * construction.
         */
        constructor(obj: Any) {
            user = obj as SplaySession
        }

        /**
         * After the dialog is dismissed, `AuthenActivity` opens on the update-info fragment under
         * request code 10024, so cancelling it also reaches the cancel broadcast in
         * `handleActivityResult`.
         */
        fun onOkClick(dialog: DialogInterface?, strInputText: String?) {
            dialog!!.dismiss()
            val intent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putString("fragment_name", Constants.FRAGMENT_UPDATE_INFO)
            bundle.putParcelable("com.valraren.gamesdk.user", user)
            intent.putExtras(bundle)
            appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
        }
    }

    /**
     * This records that the dialog was shown before displaying it, using `appContext` as the host.
     */
    fun showDialog(user: SplaySession) {
        AnalyticsHelper.sendEvent("update_account_dialog", "click", "show")
        DialogManager.showUpdateInfoDialog(appContext, ShowDialogClickListener(user))
    }

    /**
     * On get purchase success
     */
    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        // A "code" of zero or more counts as success, and a negative code as an error. A null
        // response throws at the `!!` and is caught as an analytics error.
        return object : Response.Listener<JSONObject> {

            override fun onResponse(jsonObject: JSONObject?) {
                logger!!.debug(TAG, jsonObject.toString())
                Log.i(TAG, "response.toString() = $jsonObject")
                try {
                    val errorCode = jsonObject!!.optInt("code")
                    Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")
                    if (errorCode >= 0) {
                        AnalyticsHelper.sendEvent("api_get_w_purchases", "success", "success")
                        // Every purchase in the list is logged, then only the last one's
                        // transaction id is saved. For a list of three, the save call gets the id
                        // at index 2. An empty list logs and saves nothing, and a null list throws
                        // and is caught.
                        val purchaseModelList = PurchaseModel.getList(jsonObject)
                        if (purchaseModelList!!.size > 0) {
                            for (purchaseModel in purchaseModelList) {
                                AnalyticsHelper.logPurchaseEvent(purchaseModel.eventName, purchaseModel.transaction_id, purchaseModel.payment_type,
                                    purchaseModel.amount, purchaseModel.currency)
                            }
                            Log.i(TAG, "last-transaction_id = " + purchaseModelList[purchaseModelList.size - 1].transaction_id)
                            //Save the last transaction id on server
                            nwHelper!!.savePurchase(TAG, preferenceHelper!!.getAccessToken(), purchaseModelList[purchaseModelList.size - 1].transaction_id, onSavePurchaseSuccess(), onSavePurchaseError())
                        }
                    } else {
                        AnalyticsHelper.sendEvent("api_get_w_purchases", "error", "error: $errorCode")
                    }
                } catch (e: Exception) {
                    if (!TextUtils.isEmpty(e.message)) {
                        val value = Utils.standardizeLog(e.message!!)
                        AnalyticsHelper.sendEvent("api_get_w_purchases", "error", value!!)
                    }
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * On get purchase error
     */
    fun onGetPurchaseError(): Response.ErrorListener {
        // Every call returns the same shared `GetPurchaseErrorListener` object.
        return GetPurchaseErrorListener
    }

    /**
     * On save purchase success
     */
    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        // This uses the same rule as the purchase fetch: a "code" of zero or more is a successful
        // save, and a negative code is logged with its value.
        return object : Response.Listener<JSONObject> {

            override fun onResponse(jsonObject: JSONObject?) {
                logger!!.debug(TAG, jsonObject.toString())
                Log.i(TAG, "response - onSavePurchaseSuccess = $jsonObject")
                try {
                    val errorCode = jsonObject!!.optInt("code")
                    if (errorCode >= 0) {
                        Log.i(TAG, "sent success")
                        AnalyticsHelper.sendEvent("api_save_w_purchases", "success", "success")
                    } else {
                        AnalyticsHelper.sendEvent("api_save_w_purchases", "error", "error: $errorCode")
                    }
                } catch (e: Exception) {
                    if (!TextUtils.isEmpty(e.message)) {
                        val value = Utils.standardizeLog(e.message!!)
                        AnalyticsHelper.sendEvent("api_save_w_purchases", "error", value!!)
                    }
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * On save purchase error
     */
    fun onSavePurchaseError(): Response.ErrorListener {
        // Every call returns the same shared `SavePurchaseErrorListener` object.
        return SavePurchaseErrorListener
    }

    //*********************** UPLOAD IMAGE ***************************//

    /**
     * Get avatar link
     *
     * @return avatar link
     */
    fun getAvatarLink(): String? {
        // With either helper missing, this returns an empty string instead of throwing; otherwise
        // the link is built from the stored user id.
        return if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.getAvatarLink(preferenceHelper!!.getUserId())
        } else {
            ""
        }
    }

    /**
     * Upload image for account
     *
     * @param base64Image    content image
     * @param callback: response callback
     */
    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        // Without helpers or a stored session, the user sees an invalid-session toast and the
        // callback is never called.
        if (preferenceHelper != null && nwHelper != null && preferenceHelper!!.getAccessToken().isNotEmpty()) {
            nwHelper!!.uploadImage(preferenceHelper!!.getAccessToken(), base64Image, onUploadImageSuccess(callback), onUploadImageError(callback))
        } else {
            Toast.makeText(appContext, appContext!!.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On upload image success
     *
     * @param callback: Response callback
     */
    private fun onUploadImageSuccess(callback: OnUploadImageListener): Response.Listener<JSONObject> {
        // Any response body counts as success: no status or code is checked, and the server's
        // "message", or an empty string, goes to the callback. A null response throws at `!!`.
        return object : Response.Listener<JSONObject> {

            override fun onResponse(response: JSONObject?) {
                logger!!.info(TAG, response.toString())
                closeDialog()
                AnalyticsHelper.sendEvent("api_upload_image", "success", "success")
                val message = response!!.optString("message")
                callback.onSuccess(message)
            }
        }
    }

    /**
     * On upload image error
     *
     * @param callback: Response callback
     */
    private fun onUploadImageError(callback: OnUploadImageListener): Response.ErrorListener {
        // After the connection-error event is logged, the callback gets `onError` with no details.
        return object : Response.ErrorListener {

            override fun onErrorResponse(e: VolleyError) {
                closeDialog()
                if (e.cause != null) {
                    if (!TextUtils.isEmpty(e.cause?.message)) {
                        val value = Utils.standardizeLog(e.cause?.message!!)
                        AnalyticsHelper.sendEvent("api_upload_image", "connection_error", value!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_upload_image", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_upload_image", "connection_error", "connection_error")
                }
                callback.onError()
            }
        }
    }

    //******************************************************************************************//

    /**
     * Open progress dialog
     */
    private fun openDialog() {
        // The dialog is built with a loading message, cannot be cancelled and has a transparent
        // window background, but it is not shown here; any exception leaves `dialog` unchanged.
        try {
            dialog = ProgressDialog(appContext)
            dialog!!.setMessage(appContext!!.getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            //Ignored
        }
    }

    /**
     * The guards skip dismissal when the host `Activity` is finishing or the dialog is null or
     * hidden, and any exception is swallowed, so listeners can call this unconditionally.
     */
    fun closeDialog() {
        try {
            if (!appContext!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (e: Exception) {
            //Ignored
        }
    }

    fun setUseSDKButton(isUseFloatButton: Boolean) {
        //No-op
    }

    /**
     * Receives the result of the background external-IP lookup; the value is null or empty when
     * the lookup failed.
     */
    interface ExternalIpInterface {
        fun callback(externalIp: String?)
    }

    /**
     * The lookup runs on a background thread, and `onPostExecute` hands the result to the listener
     * on the main thread.
     */
    private class ExternalIP(private val listener: ExternalIpInterface) : AsyncTask<Void?, Void?, String?>() {

        override fun doInBackground(vararg arg: Void?): String? {
            return getExternalIpAddress()
        }

        override fun onPostExecute(externalIp: String?) {
            listener.callback(externalIp)
        }
    }

    /**
     * The companion holds the singleton, the host `Activity` and the shared callback manager, so
     * every instance method and static helper sees the same state.
     */
    companion object {
        /**
         * These event names double as preference keys in `sentEventToServer`, so renaming one
         * resets its once-only flag.
         */
        private const val VTC_COMPLETE_FIRST_OPEN = "vtc_complete_first_open"
        private const val VTC_COMPLETE_CREATE_ROLE = "vtc_complete_create_role"
        private const val VTC_COMPLETE_LOAD_ROLE = "vtc_complete_load_role"
        private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
        private const val VTC_COMPLETE_LOAD_SERVER_LIST = "vtc_complete_load_server_list"
        private const val VTC_COMPLETE_EXTRACT_OBB = "vtc_complete_extract_obb"
        private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
        private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
        private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"
        private const val VTC_COMPLETE_LOAD_SDK = "vtc_complete_load_sdk"

        val TAG: String = SplayGameSDK::class.java.simpleName

        /**
         * track first open event
         */
        fun trackFirstOpen() {
            // The guard here is the first-open preference string, not a boolean flag. It is
            // written last, so if any sink throws first, the value stays empty and the whole event
            // is retried on the next call.
            Log.i(TAG, "trackFirstOpen")
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpen)) { //If don't call the method yet
                Log.i(TAG, "get first open")
                //Track AppsFlyer event
                AppsFlyerLib.getInstance().trackEvent(appContext, VTC_COMPLETE_FIRST_OPEN, null)
                //Track Facebook event
                defaultInstance!!.fbLogger!!.logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                //Track firebase analytics
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                //Track Server
                defaultInstance!!.nwHelper!!.sendDataToVTCServer(VTC_COMPLETE_FIRST_OPEN, onLoginSuccess(), onLoginError(), true)

                //Track AdBrix
                AdBrixRm.event(VTC_COMPLETE_FIRST_OPEN)

                defaultInstance!!.preferenceHelper!!.setFirstOpen("first_open")
            }
        }

        /**
         * Register app flyer Id
         *
         * @param context activity context
         */
        private fun trackAppFlyerInstall(context: Activity) {
            // The AppsFlyer dev key is read from the "appflyer.key" manifest meta-data. When it is
            // absent or empty, AppsFlyer is never started and no id is stored.
            try {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle = appInfo.metaData
                if (bundle != null) {
                    val appsFlyerDevKey = bundle.getString("appflyer.key")
                    if (appsFlyerDevKey != null && !TextUtils.isEmpty(appsFlyerDevKey)) {
                        AppsFlyerLib.getInstance().init(appsFlyerDevKey, AppsFlyerListener(), appContext)
                        // IMEI collection is turned off before tracking starts; the AppsFlyer UID
                        // is then saved to preferences for later requests.
                        AppsFlyerLib.getInstance().setCollectIMEI(false)

                        AppsFlyerLib.getInstance().startTracking(context.application, appsFlyerDevKey)
                        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                        Log.i(TAG, "appsFlyerId = $appsFlyerId")
                        defaultInstance!!.preferenceHelper!!.setAppsFlyerId(appsFlyerId)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing package or missing meta-data is only logged, so `init` carries on
                // without AppsFlyer.
                Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            }
        }

        /**
         * Track install for AbdBrixRm
         *
         * @param context activity context
         */
        private fun trackAdbrixInstall(context: Activity) {
            Log.i("sdk_debug", "trackAdbrixInstall")
            try {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle = appInfo.metaData
                if (bundle != null) {
                    Log.i("sdk_debug", "bundle not null")
                    val adBrixRmAppKey = bundle.getString("AdBrixRmAppKey")
                    val adBrixRmSecretKey = bundle.getString("AdBrixRmSecretKey")
                    if (!TextUtils.isEmpty(adBrixRmAppKey) && !TextUtils.isEmpty(adBrixRmSecretKey)) {
                        Log.i("sdk_debug", "adBrixRmAppKey = $adBrixRmAppKey")
                        AbxActivityHelper.initializeSdk(
                            context.application,
                            adBrixRmAppKey,
                            adBrixRmSecretKey
                        )

                        //Optional
                        AdBrixRm.setEventUploadCountInterval(AdBrixRm.AdBrixEventUploadCountInterval.MIN)
                        AdBrixRm.setEventUploadTimeInterval(AdBrixRm.AdBrixEventUploadTimeInterval.MIN)
                        AdBrixRm.setPushEnable(true)

                        //API 14 or higher: auto report Activity lifecycle
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) context.application.registerActivityLifecycleCallbacks(
                            AbxActivityLifecycleCallbacks()
                        )
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            }
        }

        /**
         * The host `Activity` calls this from its `onActivityResult`. Request 10024 with result 0,
         * which is `Activity.RESULT_CANCELED`, broadcasts a login cancel, and other results for
         * 10024 are ignored. Every other request code goes to the current Facebook callback
         * manager, and a missing manager or any exception is swallowed.
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == Constants.RC_REQUEST_LOGIN) {
                if (resultCode == Activity.RESULT_CANCELED) { //Login cancel
                    val intent = Intent("com.splay.login.cancel")
                    LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                }
            } else {
                try {
                    mFbCallBackManager!!.onActivityResult(requestCode, resultCode, data)
                } catch (e: Exception) {
                    //Ignored
                }
            }
        }

        /**
         * Like the logging helpers below, this prepares analytics only when it has not been set
         * up, so it works without `init`.
         */
        fun logStartUpdateResourceEvent(context: Context?, userId: String?,
                                        success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartUpdateResourceEvent(userId, success)
        }

        fun logCompletedUpdateResourceEvent(context: Context?, userId: String?,
                                            success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedUpdateResourceEvent(userId, success)
        }

        /**
         * Log start tutorial
         *
         * @param context the activity context
         * @param userId  the user id
         * @param success is success or not
         */
        fun logStartTutorialEvent(context: Context?, userId: String?,
                                  success: Boolean) {
            // Unlike `trackCompleteTutorial`, the two tutorial helpers here have no once-only flag
            // and log on every call.
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartTutorialEvent(userId, success)
        }

        /**
         * Completed tutorial
         *
         * @param context the activity context
         * @param userId  the user id
         * @param success is success or not
         */
        fun logCompletedTutorialEvent(context: Context?, userId: String?,
                                      success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }

        /*
     * Log Event for purchase events
     *
     */
        fun logInitiatedCheckoutEvent(context: Context?,
                                      productId: String?,
                                      paymentType: String?) {
            // Only the product id and payment type are passed on; the context is used just to
            // prepare analytics.
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType)
        }

        /*
     * Log Event for purchase events
     *
     */
        fun logPurchaseEvent(context: Context?,
                             productId: String?,
                             paymentType: String?,
                             purchaseAmount: Double) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
        }

        /**
         * Achieved level event
         *
         * @param context the activity context
         * @param level   achieved level
         * @param userId  the user id
         */
        fun logAchievedLevelEvent(context: Context?, level: Long, userId: String?) {
            // The level and user id are passed straight to the analytics helper on every call.
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logAchievedLevelEvent(level, userId)
        }

        /**
         * Spent credits event
         *
         * @param context             the activity context
         * @param itemId              the items id
         * @param virtualCurrencyName the virtual currency name
         * @param totalValue          the total value
         */
        fun logSpentCreditsEvent(context: Context?, itemId: String?, virtualCurrencyName: String?,
                                 totalValue: Double) {
            // The total is passed as given, with no currency conversion or rounding here.
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logSpentCreditsEvent(itemId, virtualCurrencyName, totalValue)
        }

        /**
         * Set language
         */
        private fun setLanguage() {
            // The stored language becomes both the JVM default locale and the resource
            // configuration of the host `Activity`'s base context, so SDK strings load in that
            // language. An empty value leaves both unchanged.
            val lang = LocaleManager.getLanguage(appContext)
            if (!TextUtils.isEmpty(lang)) {
                val locale = Locale(lang)
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                appContext!!.baseContext.resources.updateConfiguration(
                    config,
                    appContext!!.baseContext.resources.displayMetrics
                )
            }
        }

        /**
         * The same shared listener objects serve every event upload, so those uploads have no
         * per-call state.
         */
        private fun onLoginSuccess(): Response.Listener<JSONObject> {
            return LoginSuccessListener
        }

        private fun onLoginError(): Response.ErrorListener {
            return LoginErrorListener
        }

        /**
         * Get external IP address
         *
         * @return [String]
         */
        private fun getExternalIpAddress(): String? {
            // The result starts as an empty string, so an offline device or a failed request
            // returns an empty string instead of null. Otherwise it is the first line of the
            // response, or null if the body has no line.
            var externalIp: String? = ""
            if (Utils.isNetworkAvailable(appContext)) {
                try {
                    val url = URL("https://checkip.amazonaws.com")
                    var reader: BufferedReader? = null
                    try {
                        reader = BufferedReader(InputStreamReader(url.openStream()))
                        externalIp = reader.readLine()
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception " + e.message)
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close()
                            } catch (e: IOException) {
                                Log.e(TAG, "IOException " + e.message)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception " + e.message)
                }
            }
            return externalIp
        }

        /**
         * Holds the `Activity` passed to the latest `init`; toasts, dialogs, broadcasts and every
         * `startActivityForResult` use it, so calling `init` from another `Activity` retargets all
         * of them.
         */
        var appContext: Activity? = null
            protected set
        /**
         * `inviteFacebook` and `postFacebook` replace this on each call, and
         * `handleActivityResult` forwards results to it.
         */
        var mFbCallBackManager: CallbackManager? = null
        /** Singleton **/
        @Volatile
        var defaultInstance: SplayGameSDK? = null
        private var isConnectInternet = true

        /**
         * When no instance exists yet, the getter logs a debug line and then throws a
         * `NullPointerException` at `!!`. Callers must run `init` first.
         */
        val instance: SplayGameSDK
            @Synchronized get() {
                if (defaultInstance == null) {
                    Log.d("SDK Instance is null", "Null Singleton")
                }
                return defaultInstance!!
            }

        /**
         * The object is created only once, but every call reassigns the context, helpers, loggers
         * and keys, and starts a new config request. The order matters: preferences come before
         * `setApiKeyPreference`, and the network helper before `config`.
         */
        @SuppressLint("MissingPermission")
        @JvmStatic
        @Synchronized
        fun init(context: Activity, apiKey: String?,
                 sandboxApiKey: String?): SplayGameSDK {
            Log.i(TAG, "init")
            if (defaultInstance == null) {
                defaultInstance = SplayGameSDK()
            }
            appContext = context
            defaultInstance!!.preferenceHelper = SplayPrefHelper.getInstance(context)
            //Init crashlytic
            defaultInstance!!.initCrashlytic(context)
            defaultInstance!!.openDialog()
            // The network helper gets both keys here, before the keys are stored on the instance;
            // `config` and every later request depend on it.
            defaultInstance!!.nwHelper = SplayNetworkHelper.getInstance()!!.init(appContext, apiKey, sandboxApiKey)
            AnalyticsHelper.prepareAnalytics(appContext)
            defaultInstance!!.fbLogger = AppEventsLogger.newLogger(appContext)
            defaultInstance!!.mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            defaultInstance!!.logger = SplayLogHelper(appContext)
            defaultInstance!!.mAppsFlyerLib = AppsFlyerLib.getInstance()
            VolleyHelper.getInstance(context)
            // The keys are kept on the instance so `showLoginForm` can re-run `init` and the
            // config listeners can store them again.
            defaultInstance!!.apiKey = apiKey
            defaultInstance!!.sandboxApiKey = sandboxApiKey
            //Set preference for apikey
            defaultInstance!!.setApiKeyPreference(apiKey)
            defaultInstance!!.setSandboxApiKeyPreference(sandboxApiKey)
            //Set language for view
            setLanguage()
            // AppsFlyer is set up before the config request, so its UID is in preferences before
            // later requests run.
            trackAppFlyerInstall(context)
            //Get package name
            defaultInstance!!.preferenceHelper!!.setPackageName(context.packageName)
            Log.i(TAG, "packageName = " + context.packageName)
            AdsIdTask().execute()
            //Call config
            defaultInstance!!.config()
            defaultInstance!!.trackFBInstall(context)
            //Get external Ip address
            // The external IP lookup runs in the background; `init` does not wait for it, and the
            // result goes to `ExternalIpCallback`.
            ExternalIP(ExternalIpCallback()).execute()
            return defaultInstance!!
        }
    }
}
