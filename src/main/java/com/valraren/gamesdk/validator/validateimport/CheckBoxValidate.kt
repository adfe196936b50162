/*
 * Requires a CheckBox to be ticked. An unticked box gets an error from a fixed string resource and
 * fails, while a ticked box has its error cleared and passes.
 */
package com.valraren.gamesdk.validator.validateimport

import android.content.Context
import android.widget.CheckBox
import android.widget.TextView

import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

/**
 *
 * A CheckBoxValidate which is used to make sure that a CheckBox is checked
 *
 */
class CheckBoxValidate(checkBox: CheckBox) : AbstractValidate() {
    private val mCheckBox: CheckBox = checkBox
    private val mContext: Context = mCheckBox.context
    private val mErrorMessage: Int
    /**
     * The checked state is read on each call, so the result follows the box as it is now, not as
     * it was at construction.
     */
    override fun isValid(): Boolean {
        var valid = true
        if (mCheckBox.isChecked) {
            mCheckBox.error = null
        } else {
            mCheckBox.error = mContext.getString(mErrorMessage)
            valid = false
        }
        return valid
    }

    val source: TextView
        get() = mCheckBox

    companion object {
        private val CONFIRM_ERROR_MESSAGE = R.string.checkbox_validator
    }

    /**
     *
     * Default Constructor
     * Sets the error message to the standard CONFIRM_ERROR_MESSAGE.
     */
    init {
        mErrorMessage = CONFIRM_ERROR_MESSAGE
    }
}
