/*
 * Base receiver for the SDK's local broadcasts. The game registers a subclass for the actions in
 * SplayAction, and onReceive hands each one to its callback with the extras it carries: the
 * session on login success, the error text on login or logout errors, and the message plus the
 * transaction result when a purchase finishes. Other actions are ignored.
 */
package com.valraren.gamesdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.utils.Constants

abstract class SplayReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            SplayAction.LOGIN_SUCCESS_ACTION ->
                onLoginSuccess(intent.getParcelableExtra<SplaySession>(Constants.SPLAY_USER_SESSION))
            SplayAction.LOGIN_ERROR_ACTION -> onLoginError(intent.getStringExtra(Constants.ERROR_STRING))
            SplayAction.LOGIN_CANCEL_ACTION -> onLoginCancel()
            SplayAction.LOGOUT_SUCCESS_ACTION -> onLogoutSuccess()
            SplayAction.LOGOUT_ERROR_ACTION -> onLogoutError(intent.getStringExtra(Constants.ERROR_STRING))
            SplayAction.PURCHASE_FINISHED_ACTION -> onPurchaseFinished(
                intent.getStringExtra(Constants.SPLAY_TRANSACTION_ERROR),
                intent.getParcelableExtra<SplayTransResult>(Constants.SPLAY_TRANSACTION_RESULT)
            )
        }
    }

    abstract fun onLoginSuccess(user: SplaySession?)

    abstract fun onLoginError(error: String?)

    abstract fun onLoginCancel()

    abstract fun onLogoutSuccess()

    abstract fun onLogoutError(error: String?)

    abstract fun onPurchaseFinished(message: String?, purchaseResult: SplayTransResult?)
}
