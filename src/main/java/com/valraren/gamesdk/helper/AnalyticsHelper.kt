/*
 * Forwards app and game milestones (screen views, registration, login, tutorial, level, resource
 * update, checkout, purchase and credit spending) to Firebase Analytics, the Facebook app-events
 * logger, AppsFlyer and AdBrix, and sends registration milestones to a server through
 * SplayNetworkHelper as well. prepareAnalytics must run first: it stores the application context
 * and builds the three logger instances that every other method reads from these shared singleton
 * fields. Each log method builds a separate payload per service, because each SDK takes its own
 * container type and parameter keys, and converts the success flag to the type that service
 * expects. Most methods dereference the loggers with !!, so calling them before setup throws a
 * NullPointerException; only sendEvent and sendEventInstallFromGG check canSend first.
 */
package com.valraren.gamesdk.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.igaworks.v2.abxExtensionApi.AbxCommon
import com.igaworks.v2.abxExtensionApi.AbxGame
import com.igaworks.v2.core.AdBrixRm
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * Logs events to Firebase Analytics in one place.
 * Events for Facebook, AppsFlyer and AdBrix are also included.
 */
object AnalyticsHelper {
    /**
     * Resolves to "AnalyticsHelper" and tags every Log and LogUtils line written here.
     */
    private val TAG = AnalyticsHelper::class.java.simpleName

    /**
     * sendScreenView and sendEvent both log Firebase SELECT_CONTENT; screen views carry this
     * content type, while sendEvent carries the caller's category.
     */
    private const val FA_CONTENT_TYPE_SCREENVIEW = "screen"

    /**
     * Custom event names are passed unchanged to Facebook, Firebase, AppsFlyer, AdBrix and the
     * server call, so renaming a constant renames the event in every service at once.
     */
    private const val VTC_COMPLETE_REGISTRATION = "vtc_complete_registration"
    /**
     * The _NEW and _OLD variants are picked by the value argument of
     * logCompletedRegistrationEvent: 1 picks _NEW, and any other number picks _OLD.
     */
    private const val VTC_COMPLETE_REGISTRATION_NEW = "vtc_complete_registration_new"
    private const val VTC_COMPLETE_REGISTRATION_OLD = "vtc_complete_registration_old"

    private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
    private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"

    private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"

    private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"

    /**
     * Holds the application context rather than an Activity, because prepareAnalytics stores
     * applicationContext; only prepareAnalytics assigns it and nothing resets it to null.
     */
    @SuppressLint("StaticFieldLeak")
    private var sAppContext: Context? = null

    /**
     * Stays null if initializeAnalyticsTracker throws before assigning it; canSend tests this
     * field, while fbLogger and mAppsFlyerLib are not part of that check.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var fbLogger: AppEventsLogger? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null

    /**
     * @param activity : Activity
     * @param screenName : for eg. "MainScreen", "CettingUpScreen" etc.
     */
    fun sendScreenView(activity: Activity?, screenName: String) {
        // This method does not consult canSend, so the !! dereferences throw if prepareAnalytics
        // has not run or if activity is null.
        LogUtils.LOGD(TAG, "Screen View recorded: $screenName")
        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, screenName)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FA_CONTENT_TYPE_SCREENVIEW)
        this.mFirebaseAnalytics!!.setCurrentScreen(activity!!, screenName, null /* class override */)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

        // A fresh Bundle is built because Facebook uses its own parameter keys; here the screen
        // name goes in as the content type rather than as an id.
        bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, screenName)
        this.fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundle)
    }

    /**
     * @param category The object of measurement (for example, a button, link, video, or image) that the event's action is being taken on.
     * @param action A category-specific identifier for the event that's being measured.
     * @param label An optional label to further describe the category and action being taken.
     */
    @JvmOverloads
    fun sendEvent(category: String, action: String, label: String, value: Long = 0) {

        // value appears only in this debug line, because neither bundle below carries it;
        // @JvmOverloads gives Java callers a three-argument form where value defaults to 0.
        LogUtils.LOGD(TAG, "Event recorded:" +
                "\n\tCategory: " + category +
                "\tAction: " + action +
                "\tLabel: " + label +
                "\tValue: " + value)

        // Mapping for Firebase: label becomes ITEM_ID, action becomes ITEM_NAME and category
        // becomes CONTENT_TYPE. For example, ("menu", "tap", "play") logs SELECT_CONTENT with item
        // id "play". Facebook receives only the label and the category.
        if (canSend()) {
            var bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category)
            this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

            bundle = Bundle()
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, label)
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)
            this.fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundle)
        }
    }

    /**
     * The action map is handed to AppsFlyer as the event values. The context comes from
     * FacebookSdk.getApplicationContext() instead of sAppContext, and the call is skipped silently
     * when canSend is false.
     */
    fun sendEventInstallFromGG(category: String, action: Map<String?, Any?>) {
        if (canSend()) {
            Log.i(TAG, "sendEventInstallFromGG")
            mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), category, action)
        }
    }

    /**
     * Checks only the context and Firebase; a missing Facebook or AppsFlyer logger does not make
     * this return false.
     */
    private fun canSend(): Boolean = sAppContext != null && mFirebaseAnalytics != null


    /**
     * Keeps the application context and creates the Firebase, Facebook and AppsFlyer loggers.
     * @param context : Application's context
     */
    fun prepareAnalytics(context: Context?) {
        // Storing applicationContext instead of the passed context keeps an Activity from being
        // held by this singleton; a null argument throws here before any logger is built.
        sAppContext = context!!.applicationContext

        initializeAnalyticsTracker()
    }

    /**
     * Creates the Firebase Analytics, Facebook and AppsFlyer instances from the stored application context.
     */
    @Synchronized @SuppressLint("MissingPermission")
    private fun initializeAnalyticsTracker() {
        // All three loggers share one try, so an exception leaves the later ones null. For
        // example, if newLogger throws, Firebase is set, fbLogger is null, and canSend still
        // returns true.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sAppContext!!)
            fbLogger = AppEventsLogger.newLogger(sAppContext)
            mAppsFlyerLib = AppsFlyerLib.getInstance()
        } catch (e: Exception) {
            Log.e(TAG, "initializeAnalyticsTracker#Exception : "+e.message)
        }
    }

    /**
     * True as soon as the context is stored, even when tracker creation failed afterwards; canSend
     * is the stricter check.
     */
    fun isInitialized(): Boolean {
        return sAppContext != null
    }

    /**
     * Turn analytics on if they're off and vice versa.
     * @param enabled : True or False
     */
    private fun setAnalyticsEnabled(enabled: Boolean) {
        // The null check instead of !! makes this a no-op when Firebase was never created.
        LogUtils.LOGD(TAG, "Setting Analytics enabled: $enabled")
        if (this.mFirebaseAnalytics != null) {
            this.mFirebaseAnalytics!!.setAnalyticsCollectionEnabled(enabled)
        }
    }

    /**
     * Facebook receives success as an Int, 1 or 0, under EVENT_PARAM_SUCCESS; Firebase receives
     * the same flag as a Long under VALUE, together with userId as CHARACTER.
     */
    fun logStartUpdateResourceEvent(userId: String?, success: Boolean){
        var bundle = Bundle()
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent("fb_mobile_update_resource_start", bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.VALUE, if (success) 1 else 0)
        this.mFirebaseAnalytics!!.logEvent("update_resource_start", bundle)
    }

    /**
     * Same shape as the start event, but the Firebase flag goes under SUCCESS rather than VALUE.
     */
    fun logCompletedUpdateResourceEvent(userId: String?, success: Boolean){
        var bundle = Bundle()
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent("fb_mobile_update_resource_completed", bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        this.mFirebaseAnalytics!!.logEvent("update_resource_complete", bundle)
    }

    /**
     * Sets the Facebook user id and stores registration_source both as a Facebook user property
     * (with no completion callback) and as a Firebase user property, so later events from both
     * SDKs carry it.
     */
    fun setUserProperties(registrationMethod: String?, userId: String?) {
        AppEventsLogger.setUserID(userId)

        val bundle = Bundle()
        bundle.putString("registration_source", registrationMethod )
        AppEventsLogger.updateUserProperties(bundle, null)
        
        this.mFirebaseAnalytics!!.setUserProperty("registration_source", registrationMethod )
    }

    /**
     * Every call logs the generic sign-up events and VTC_COMPLETE_REGISTRATION to all services,
     * then repeats the set under either the _NEW or the _OLD name. Each call therefore produces
     * two custom registration events per service.
     */
    fun logCompletedRegistrationEvent(registrationMethod: String, value : Int) {
        val bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod )
        this.fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle)

        // One map is reused for every AppsFlyer call in this method; the later assignments write
        // the same key and value, so the map always holds exactly one entry.
        var afValues = HashMap<String, Any>()
        afValues["af_registration_method"] = registrationMethod
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), "af_complete_registration", afValues)

        val bundleFA = Bundle()
        bundleFA.putString(FirebaseAnalytics.Param.METHOD, registrationMethod)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundleFA)

        //Log Complete Registration
        this.fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION, bundle)

        // The Facebook bundle and the Firebase bundleFA from the standard sign-up events are
        // reused unchanged for the custom event names.
        afValues["af_registration_method"] = registrationMethod
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_REGISTRATION, afValues)

        this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION, bundleFA)
        val helper = SplayNetworkHelper.getInstance()
        // Results are only logged by the two listener builders below, so a server failure never
        // interrupts the remaining analytics calls.
        helper!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION, onSendDataToVTCSuccess(), onSendDataToVTCError(), false)
        var attrModel = AdBrixRm.AttrModel().setAttrs(FirebaseAnalytics.Param.METHOD, registrationMethod)
        AdBrixRm.event(VTC_COMPLETE_REGISTRATION, attrModel)
        // The AdBrix sign-up is wrapped so that an exception is logged and the _NEW or _OLD events
        // below still fire; the channel is always Google, whatever registrationMethod says.
        try {
            var signUp = AdBrixRm.CommonProperties.SignUp().setAttrModel(attrModel)
            AbxCommon.signUp(AdBrixRm.CommonSignUpChannel.Google, signUp)
        } catch (e: Exception) {
            Log.e(TAG, "Exception : "+ e.message)
        }

        // Only exactly 1 selects _NEW. For example, value 0, 2 or -1 all fall to the else branch
        // and log _OLD.
        if(value == 1){
            this.fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, bundle)
            afValues["af_registration_method"] = registrationMethod
            this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_REGISTRATION_NEW, afValues)
            this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, bundleFA)
            val helper = SplayNetworkHelper.getInstance()
            helper!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION_NEW, onSendDataToVTCSuccess(), onSendDataToVTCError(), false)
            AdBrixRm.event(VTC_COMPLETE_REGISTRATION_NEW, attrModel)
        } else {
            this.fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, bundle)
            afValues["af_registration_method"] = registrationMethod
            this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_REGISTRATION_OLD, afValues)
            this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, bundleFA)
            val helper = SplayNetworkHelper.getInstance()
            helper!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION_OLD, onSendDataToVTCSuccess(), onSendDataToVTCError(), false)
            AdBrixRm.event(VTC_COMPLETE_REGISTRATION_OLD, attrModel)
        }
    }

    /**
     * Sends the method as "fb_login" to Facebook and as the Firebase LOGIN event; nothing is sent
     * to AppsFlyer.
     */
    fun logLoginEvent(loginMethod: String?) {
        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginMethod )
        this.fbLogger!!.logEvent("fb_login", bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginMethod)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)

        // AdBrix login uses the user id read from the preference helper, not loginMethod, and
        // throws if that helper instance is null.
        val prefs = SplayPrefHelper.getInstance(sAppContext)
        AdBrixRm.login(prefs!!.getUserId())
    }

    /**
     * userId is nullable here, so the AppsFlyer map below is typed Any? to accept a null content
     * id.
     */
    fun logCompleteFirstLevelEvent(userId: String?, success: Boolean){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        // The same Firebase bundle is logged under two event names, TUTORIAL_BEGIN and
        // VTC_COMPLETE_FIRST_LEVEL.
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
        this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, bundle)

        var afValues = HashMap<String, Any?>()
        afValues["af_content_id"] = userId
        afValues["af_success"] = if (success) 1 else 0
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_FIRST_LEVEL, afValues)

        AdBrixRm.event(
            VTC_COMPLETE_FIRST_LEVEL,
            AdBrixRm.AttrModel()
                .setAttrs("content_id", userId)
                .setAttrs(FirebaseAnalytics.Param.SUCCESS, success)
        )
    }

    /**
     * userId is non-null in this method, which lets the AppsFlyer map be typed HashMap<String,
     * Any>.
     */
    fun logCompleteFirstUpdateEvent(userId: String, success: Boolean){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent(VTC_COMPLETE_FIRST_UPDATE, bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_UPDATE, bundle)

        var afValues = HashMap<String, Any>()
        afValues["af_content_id"] = userId
        afValues["af_success"] = if (success) 1 else 0
        // AppsFlyer receives the same map twice, first as "af_update" and then as the custom event
        // name.
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), "af_update", afValues)
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_FIRST_UPDATE, afValues)

        AdBrixRm.event(
            VTC_COMPLETE_FIRST_UPDATE,
            AdBrixRm.AttrModel()
                .setAttrs("content_id", userId)
                .setAttrs(FirebaseAnalytics.Param.SUCCESS, success)
        )
    }

    /**
     * Only Facebook and Firebase are notified when a tutorial starts; AppsFlyer and AdBrix get no
     * start event.
     */
    fun logStartTutorialEvent(userId: String?, success: Boolean){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent("fb_mobile_tutorial_start", bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
    }

    /**
     * Each service receives both its standard tutorial-completion event and the custom
     * VTC_COMPLETE_TUTORIAL event with the same payload. AdBrix also gets a game tutorialComplete
     * with isSkip fixed to false.
     */
    fun logCompletedTutorialEvent(userId: String?, success: Boolean){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent("fb_mobile_tutorial_completion", bundle)
        this.fbLogger!!.logEvent(VTC_COMPLETE_TUTORIAL, bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle)
        this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_TUTORIAL, bundle)

        var afValues = HashMap<String, Any?>()
        afValues["af_content_id"] = userId
        afValues["af_success"] = if (success) 1 else 0
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), "af_tutorial_completion", afValues)
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_TUTORIAL, afValues)

        var attrModel = AdBrixRm.AttrModel()
            .setAttrs("content_id", userId)
            .setAttrs(FirebaseAnalytics.Param.SUCCESS, success)
        AdBrixRm.event(VTC_COMPLETE_TUTORIAL,attrModel)
        var tutorialCompleteInfo = AdBrixRm.GameProperties.TutorialComplete().setIsSkip(false).setAttrModel(attrModel)
        AbxGame.tutorialComplete(tutorialCompleteInfo)
    }

    /**
     * Sends only the custom VTC_COMPLETE_OVER_TUTORIAL event to all four services, with no
     * standard tutorial event and no AbxGame call.
     */
    fun logCompletedOverTutorialEvent(userId: String?, success: Boolean){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        this.fbLogger!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        this.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, bundle)

        var afValues = HashMap<String, Any?>()
        afValues["af_content_id"] = userId
        afValues["af_success"] = if (success) 1 else 0
        this.mAppsFlyerLib!!.trackEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_OVER_TUTORIAL, afValues)

        var attrModel = AdBrixRm.AttrModel()
            .setAttrs("content_id", userId)
            .setAttrs(FirebaseAnalytics.Param.SUCCESS, success)
        AdBrixRm.event(VTC_COMPLETE_OVER_TUTORIAL,attrModel)
    }

    /**
     * Currency is fixed to "VND" for both services, whatever product or payment type is passed.
     */
    fun logInitiatedCheckoutEvent(productId: String?, paymentType: String?){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId )
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, paymentType )
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "VND" )
        this.fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "VND")
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle)
    }

    /**
     * Only Firebase is notified, under a caller-chosen event name; a null eventName throws through
     * !!. The amount is stored as a String under VALUE, exactly as passed in.
     */
    fun logPurchaseEvent(eventName:String?, productId: String?, paymentType: String?, purchaseAmount: String?, currency: String?){
        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.VALUE, purchaseAmount)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        this.mFirebaseAnalytics!!.logEvent(eventName!!, bundle)
    }

    /**
     * For level 5, Facebook receives the string "5", and Firebase receives LEVEL 5 with LEVEL_NAME
     * "level_5"; both bundles also carry userId.
     */
    fun logAchievedLevelEvent(level: Long, userId:String?){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_LEVEL, "" + level)
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        this.fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, bundle)

        bundle = Bundle()
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level)
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "level_" + level)
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle)
    }

    /**
     * Facebook takes totalValue as the event's valueToSum argument rather than as a bundle entry,
     * while Firebase receives it as a Double under VALUE.
     */
    fun logSpentCreditsEvent(itemId: String?, virtualCurrencyName: String?, totalValue: Double){
        var bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId )
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, virtualCurrencyName )
        this.fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, totalValue, bundle)

        bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, virtualCurrencyName)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, totalValue)
        this.mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * Builds a new Volley success listener for each server call; it only logs the response fields
     * and never feeds them back into analytics.
     */
    private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            try {
                // A missing key or a value of the wrong type raises JSONException, which is caught
                // and logged, so a malformed reply is not passed on to the caller.
                val code = response!!.getInt("code")
                val message = response.getString("message")
                val data = response.getString("data")

                Log.i(TAG, "code = $code")
                Log.i(TAG, "message = $message")
                Log.i(TAG, "data = $data")
                Log.i(TAG, "onResponse")
            } catch (e: JSONException) {
                Log.e(TAG, "JSONException ${e.message}")
            }
        }
    }

    /**
     * The safe calls log "null" when the error carries no network response, for example when no
     * HTTP reply was received.
     */
    private fun onSendDataToVTCError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e(TAG, "onSendDataToVTCError#VolleyError : " + error?.networkResponse?.statusCode)
        }
    }
}
