/*
 * A group of field checks run together. validate runs every added check, even after one fails,
 * so each field shows its own error at once, and is true only when all of them pass.
 */
package com.valraren.gamesdk.validator

import com.valraren.gamesdk.validatorimport.AbstractValidate

class Form {
    private val mValidates: MutableList<AbstractValidate> = ArrayList()

    fun addValidates(validate: AbstractValidate) {
        mValidates.add(validate)
    }

    fun validate(): Boolean {
        var valid = true
        for (validate in mValidates) {
            // isValid comes first so that it runs even once valid is false.
            valid = validate.isValid() && valid
        }
        return valid
    }
}
