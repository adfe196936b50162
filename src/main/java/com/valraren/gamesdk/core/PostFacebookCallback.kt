/*
 * Turns a Facebook share outcome into calls on OnPostFacebookListener: success becomes "Success",
 * and cancel or an exception become error strings.
 */
package com.valraren.gamesdk.core

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

class PostFacebookCallback(private val listener: OnPostFacebookListener?) : FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result?) {
        // A null result reports nothing. This path asserts that the listener exists, while cancel
        // and error simply skip a null listener.
        if (result != null)
            listener!!.onSuccess("Success")
    }

    override fun onCancel() {
        listener?.onError("cancel")
    }

    override fun onError(error: FacebookException) {
        listener?.onError("FacebookException $error")
    }
}
