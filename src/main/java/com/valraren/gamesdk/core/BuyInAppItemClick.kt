/*
 * Handles clicks in the guest-account payment dialog. OK sends an analytics event and opens
 * AuthenActivity with "fragment_name" set to "frag_guest_register". The guest-login button only
 * records a cancel event.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class BuyInAppItemClick : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent("guest_account_payment_dialog", "click", "ok")

            val intent = Intent(SplayGameSDK.appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putString("fragment_name", "frag_guest_register")
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing AuthenActivity to the top and closes the
            // activities above it, instead of stacking another copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtras(bundle)
            SplayGameSDK.appContext!!.startActivity(intent)
        } else if (id == R.id.btn_guest_login) {
            AnalyticsHelper.sendEvent("guest_account_payment_dialog", "click", "cancel")
        }
    }
}
