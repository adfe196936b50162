/*
 * Validates the text inside a Material TextInputLayout by running the added validators in the
 * order they were added. It stops at the first failure and shows that validator's message as the
 * layout's error. When all pass, the error is cleared and disabled.
 */
package com.valraren.gamesdk.validator

import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException

/**
 * A text field validator which uses [AbstractValidator]s to validate different types of data
 */
class AppCompatValidate(val source: TextInputLayout) : AbstractValidate() {
    private val mValidators: MutableList<AbstractValidator> = ArrayList()

    fun addValidator(validator: AbstractValidator) {
        mValidators.add(validator)
    }

    override fun isValid(): Boolean {
        for (validator in mValidators) {
            try {
                // The layout must already hold an EditText, since it is read with a non-null
                // assertion on every pass.
                if (!validator.isValid(source.editText!!.text.toString())) {
                    source.isErrorEnabled = true
                    source.error = validator.message
                    return false
                }
            } catch (e: ValidatorException) {
                e.printStackTrace()
                source.error = e.message
                // A validator that throws counts as a failure, and the exception message is shown
                // in place of the validator's own.
                return false
            }
        }
        source.error = null
        source.isErrorEnabled = false
        return true
    }
}
