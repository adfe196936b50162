/*
 * Rejects a too-simple value: one whose characters, ignoring case, all step by the same amount of
 * 0, +1 or -1, that is one repeated character ("aaaa", "1111"), an ascending run ("1234",
 * "abcdef") or a descending run ("4321", "fedcba"). Values shorter than two characters pass.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import java.util.Locale

class SimplePasswordValidator(c: Context, errorMessageRes: Int) : AbstractValidator(c, errorMessageRes) {
    override fun isValid(value: String): Boolean {
        val text = value.lowercase(Locale.ROOT)
        if (text.length < 2) return true
        val step = text[1] - text[0]
        if (step !in -1..1) return true
        return (2 until text.length).any { text[it] - text[it - 1] != step }
    }
}
