/*
 * Reports a Facebook post result: the request id on success, or an error message.
 */
package com.valraren.gamesdk.callback

interface OnPostFacebookListener {
    fun onSuccess(requestId: String?)
    fun onError(error: String?)
}
