/*
 * Rejects a value equal to the text given at construction (exact String equality), for example a
 * user name equal to the password. An empty or null text to compare with lets every value pass.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator

class NotEqualValidator(c: Context, private val mOther: String?, errorMessageRes: Int) :
    AbstractValidator(c, errorMessageRes) {
    override fun isValid(value: String): Boolean {
        return mOther.isNullOrEmpty() || value != mOther
    }
}
