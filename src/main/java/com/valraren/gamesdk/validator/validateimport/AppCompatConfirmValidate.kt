/*
 * Checks that the confirm field repeats the original field, both inside TextInputLayouts. On a
 * mismatch the error string resource is shown on the confirm layout; on a match its error is
 * cleared.
 */
package com.valraren.gamesdk.validator.validateimport

import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

class AppCompatConfirmValidate(private val mOriginal: TextInputLayout,
                               private val mConfirm: TextInputLayout) : AbstractValidate() {
    override fun isValid(): Boolean {
        // Exact String equality, so "abc" against "ABC" fails.
        if (mOriginal.editText!!.text.toString() == mConfirm.editText!!.text.toString()) {
            mConfirm.error = null
            mConfirm.isErrorEnabled = false
            return true
        }
        mConfirm.isErrorEnabled = true
        mConfirm.error = mConfirm.context.getString(R.string.validator_confirm_password)
        return false
    }
}
