/*
 * Plain TextView counterpart of the TextInputLayout validator: validators run in the order added,
 * the first one to reject or throw sets the view's error text and ends the check, and passing all
 * of them clears the error.
 */
package com.valraren.gamesdk.validator

import android.widget.TextView

import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException

/**
 * A text field validator which uses [AbstractValidator]s to validate different types of data.
 */
class Validate(val source: TextView) : AbstractValidate() {
    private val mValidators: MutableList<AbstractValidator> = ArrayList()

    fun addValidator(validator: AbstractValidator) {
        mValidators.add(validator)
    }

    override fun isValid(): Boolean {
        // With no validators added the loop is skipped, so the field always counts as valid.
        for (validator in mValidators) {
            try {
                if (!validator.isValid(source.text.toString())) {
                    source.error = validator.message
                    return false
                }
            } catch (e: ValidatorException) {
                e.printStackTrace()
                source.error = e.message
                return false
            }
        }
        source.error = null
        return true
    }

}
