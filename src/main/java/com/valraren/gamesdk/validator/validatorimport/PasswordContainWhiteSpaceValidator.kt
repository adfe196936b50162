/*
 * Rejects a value that holds any whitespace character (space, tab, line break).
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

class PasswordContainWhiteSpaceValidator(c: Context) :
    AbstractValidator(c, R.string.validator_password_whitespace) {
    override fun isValid(value: String): Boolean {
        return value.none { it.isWhitespace() }
    }
}
