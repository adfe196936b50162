/*
 * Reports an image upload result: the image URL on success, or a bare failure.
 */
package com.valraren.gamesdk.callback

interface OnUploadImageListener {
    fun onSuccess(imageUrl: String?)
    fun onError()
}
