/*
 * Handles clicks in the locked-account dialog. Cancel records an event and clears the stored
 * preferences through the owning listener's SDK. Call opens the dialer with a fixed number, or
 * shows a toast when no app can handle the dial intent.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class LockedAccountDialogClick(private val listener: CheckDeviceListener) : DialogManager.CustomDialogOnClick {

    override fun onClick(v: View) {
        when(v.id) {
            R.id.btn_cancel -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                // CheckDeviceListener already clears the preferences before it shows this dialog,
                // so this clears them a second time.
                listener.sdk.preferenceHelper!!.clear()
            }
            R.id.btn_call -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                val packageManager = SplayGameSDK.appContext!!.packageManager
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:19000000")
                // resolveActivity returns null when no installed activity handles ACTION_DIAL,
                // which would otherwise make startActivity throw.
                if (intent.resolveActivity(packageManager) != null) {
                    SplayGameSDK.appContext!!.startActivity(intent)
                } else {
                    Toast.makeText(SplayGameSDK.appContext, SplayGameSDK.appContext!!.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
