/*
 * Handles the two buttons of the update-account dialog. Each button records the choice in
 * analytics and then reports the login as successful by putting the session into a local
 * com.splay.login.success broadcast as a parcelable extra. OK first opens the payments page in a
 * browser and, after the broadcast, shows a welcome message with the user's name. The guest button
 * only sends the broadcast.
 */
package com.valraren.gamesdk.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class ShowDialogClickListener(private val user : SplaySession) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        if (v.id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
            try {
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://payments.example"))
                // If no activity can open the URL, this throws ActivityNotFoundException, which is
                // only printed; the broadcast and welcome message below are still sent.
                SplayGameSDK.appContext!!.startActivity(viewIntent)
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            }
            val broadcastIntent = Intent("com.splay.login.success")
            val bundle = Bundle()
            bundle.putParcelable("com.valraren.gamesdk.user", user)
            broadcastIntent.putExtras(bundle)
            LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcastIntent)
            Utils.showWelcomeMessage(SplayGameSDK.appContext, user.userName)

        } else if (v.id == R.id.btn_guest_login) {
            // The guest path opens no page and shows no welcome message, but receivers get the
            // same action and extra key as on OK.
            AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
            val broadcastIntent = Intent("com.splay.login.success")
            val bundle = Bundle()
            bundle.putParcelable("com.valraren.gamesdk.user", user)
            broadcastIntent.putExtras(bundle)
            LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcastIntent)
        }
    }
}
