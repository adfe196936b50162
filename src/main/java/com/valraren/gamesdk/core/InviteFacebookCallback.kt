/*
 * After a Facebook login succeeds, opens a game request dialog with a fixed message, aimed only at
 * friends who do not use the app. The dialog's result callback is registered on
 * SplayGameSDK.mFbCallBackManager, so results arrive only through that shared manager. A request
 * with at least one recipient sends the request id and the recipient count to the listener. Cancel
 * and Facebook errors send an error string. Login cancel or error is only logged.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.util.Log

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.valraren.gamesdk.callback.OnInviteFacebookListener

class InviteFacebookCallback(private val context: Context?, private val listener: OnInviteFacebookListener) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult?) {

        val content = GameRequestContent.Builder()
                .setMessage("Mời bạn chơi game")
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build()

        // The context must be an Activity; any other Context throws ClassCastException here.
        val requestDialog = GameRequestDialog(context as Activity)
        // When canShow is false, nothing is shown and the listener is never called.
        if (requestDialog.canShow(content)) {
            requestDialog.show(content)

            requestDialog.registerCallback(SplayGameSDK.mFbCallBackManager, object : FacebookCallback<GameRequestDialog.Result> {
                override fun onSuccess(gameRequestResult: GameRequestDialog.Result?) {
                    if (gameRequestResult != null) {
                        val recipientCount = gameRequestResult.requestRecipients.size
                        // A finished request with zero recipients calls neither listener method.
                        if (recipientCount > 0) {
                            listener.onSuccess(gameRequestResult.requestId, recipientCount)
                        }
                    }
                }

                override fun onCancel() {
                    Log.d("invite_facebook", "user_cancel")
                    listener.onError("user_cancel")
                }

                override fun onError(error: FacebookException) {
                    Log.d("invite_facebook", "facebook_error" + error.message)
                    listener.onError(error.message)
                }
            })
        }
    }

    override fun onCancel() {
        Log.e("login_invite_facebook", "user_cancel")
    }

    override fun onError(exception: FacebookException) {
        Log.e("login_invite_facebook", "facebook_error$exception")
    }
}
