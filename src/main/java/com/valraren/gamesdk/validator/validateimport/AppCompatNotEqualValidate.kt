/*
 * Checks that the text in a TextInputLayout differs from the text in another TextView. On a match
 * the error string resource is resolved through the layout's Context and shown on that layout
 * only. The message resource is fixed at construction.
 */
package com.valraren.gamesdk.validator.validateimport

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

/**
 * A text field validator which is used to make sure that two different fields have different values.
 */
class AppCompatNotEqualValidate(private var mFirstField: TextView,
                                private var mSecondField: TextInputLayout, private val mErrorMessage: Int) : AbstractValidate() {
    private var mSourceView: TextInputLayout = mSecondField
    private var mContext: Context = mSourceView.context
    public override fun isValid(): Boolean {
        val textFirstField = mFirstField.text.toString()
        val textSecondField = mSecondField.editText!!.getText().toString()
        var valid = true
        // An empty first field always passes, so two blank fields never raise this error.
        if (isNotEmpty(textFirstField)) {
            // Comparison is exact String equality: "abc" against "abc" fails, while "abc" against
            // "ABC" passes.
            if (textFirstField == textSecondField) {
                mSourceView.error = mContext.getString(mErrorMessage)
                valid = false
            }
        }
        return valid
    }

    val source: TextInputLayout
        get() = mSourceView

    private fun isNotEmpty(text: String): Boolean {
        return !TextUtils.isEmpty(text)
    }

    companion object {
        private val CONFIRM_ERROR_MESSAGE = R.string.validator_username_different_from_pass
    }

    /**
     * Constructor
     *
     * @param firstField         first field to compare
     * @param secondField    Field on which the actual EditText is set
     */
    constructor(firstField: TextView, secondField: TextInputLayout) : this(firstField, secondField, CONFIRM_ERROR_MESSAGE) {}

}
