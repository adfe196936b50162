/*
 * Rejects an empty value; a value of only whitespace counts as empty.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

class NotEmptyValidator(c: Context) : AbstractValidator(c, R.string.validator_empty) {
    override fun isValid(value: String): Boolean {
        return value.isNotBlank()
    }
}
