/*
 * Checks the phone number typed without its country code (the country code picker holds that):
 * 8 to 12 digits and nothing else, so "0912345678" and "912345678" pass while "+84 912" fails.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

class PhoneValidator(c: Context) : AbstractValidator(c, R.string.validator_phone) {
    override fun isValid(value: String): Boolean {
        return PHONE.matches(value)
    }

    companion object {
        private val PHONE = Regex("[0-9]{8,12}")
    }
}
