/*
 * Handles the JSON reply of the device-check request. It logs the reply and calls sdk.closeDialog.
 * When status is true and error_code is 0, the reply becomes a SplaySession, which is saved and
 * used to request web purchases. Account type 0 then finishes login by broadcast; any other type
 * shows a guest-login reminder, and SessionDialogClick finishes the login from there. Every
 * failure clears the stored preferences first: error -48 shows the locked-account dialog, and
 * other errors reopen AuthenActivity with the configured login methods.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager

import org.json.JSONObject

/**
 * sdk is public so that LockedAccountDialogClick can reach the preference helper through this
 * listener.
 */
class CheckDeviceListener(val sdk: SplayGameSDK) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        sdk.logger!!.info(SplayGameSDK.TAG, response.toString())

        sdk.closeDialog()

        try {
            // optBoolean and optInt return false and 0 for missing keys, so a reply of
            // {"error_code":0} with no status still takes the error branch, with code 0.
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_check_device", "success", "success")

                val user = SplaySession.deserialize(response)!!
                if (user != null) {
                    sdk.preferenceHelper!!.setSession(user)

                    sdk.nwHelper!!.getWebPurchase(SplayGameSDK.TAG, sdk.preferenceHelper!!.getAccessToken(),
                            sdk.onGetPurchaseSuccess(), sdk.onGetPurchaseError())

                    if (user.accountType == 0) {
                        val successIntent = Intent("com.splay.login.success")
                        val extra = Bundle()
                        // The email is set to empty after setSession and the purchase request, so
                        // the broadcast session carries no email.
                        user.email = ""
                        extra.putParcelable("com.valraren.gamesdk.user", user)
                        successIntent.putExtras(extra)
                        LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(successIntent)
                        Utils.showWelcomeMessage(SplayGameSDK.appContext, user.userName)
                    } else {
                        AnalyticsHelper.sendEvent("guest_account_dialog", "click", "show")
                        DialogManager.showGuestLoginRemindDialog(SplayGameSDK.appContext, SessionDialogClick(user))
                    }
                }
            } else {
                // -48: the account is locked
                if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: " + errorCode)
                    sdk.preferenceHelper!!.clear()
                    val description = response.optString("message")
                    DialogManager.showLockedAccountDialog(SplayGameSDK.appContext, description, LockedAccountDialogClick(this))
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: " + errorCode)
                    sdk.preferenceHelper!!.clear()
                    val intent = Intent(SplayGameSDK.appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    // The cast needs loginMethods to be an ArrayList at runtime; any other List
                    // type throws ClassCastException, which the catch below handles.
                    val loginMethods = sdk.configuration!!.loginMethods as ArrayList<String?>
                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
                    intent.putExtras(bundle)
                    // These flags reuse an existing AuthenActivity at the top of its task instead
                    // of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    SplayGameSDK.appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                }
            }

        } catch (e: Exception) {
            // Any exception, including a null from deserialize hitting the !! or a failed cast, is
            // sent to analytics only if it has a message, after Utils.standardizeLog; it is always
            // printed.
            if (!TextUtils.isEmpty(e.message)) {
                AnalyticsHelper.sendEvent("api_check_device", "error", Utils.standardizeLog("" + e.message)!!)
            }
            e.printStackTrace()
        }
    }
}
