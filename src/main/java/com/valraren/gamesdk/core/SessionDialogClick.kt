/*
 * Handles the guest-login reminder dialog for one session. Both buttons record an analytics event
 * and finish login the same way: a local "com.splay.login.success" broadcast that carries the
 * session as a parcelable, then a welcome message with the user name. OK first opens
 * AuthenActivity with SPLAY_PROFILE_UPDATE set to true.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * The session is kept for the listener's lifetime and sent unchanged in the broadcast of either
 * branch.
 */
class SessionDialogClick(private val session: SplaySession) : DialogManager.CustomDialogOnClick {

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent("guest_account_dialog", "click", "ok")

            val intent = Intent(SplayGameSDK.appContext!!, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putBoolean(Constants.SPLAY_PROFILE_UPDATE, true)
            intent.putExtras(bundle)
            SplayGameSDK.appContext!!.startActivity(intent)

            // LocalBroadcastManager delivers only to receivers registered in this app process for
            // this action; the session travels under the "com.valraren.gamesdk.user" key.
            val successIntent = Intent("com.splay.login.success")
            val extra = Bundle()
            extra.putParcelable("com.valraren.gamesdk.user", session)
            successIntent.putExtras(extra)
            LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(successIntent)
            Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
        } else if (id == R.id.btn_guest_login) {
            AnalyticsHelper.sendEvent("guest_account_dialog", "click", "cancel")

            val successIntent = Intent("com.splay.login.success")
            val extra = Bundle()
            extra.putParcelable("com.valraren.gamesdk.user", session)
            successIntent.putExtras(extra)
            LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(successIntent)
            Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
        }
    }
}
