/*
 * Reports a Facebook invite result: request id and people count, or an error.
 */
package com.valraren.gamesdk.callback

interface OnInviteFacebookListener {
    fun onSuccess(requestId: String?, numberOfPpl: Int)
    fun onError(error: String?)
}
