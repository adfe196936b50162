/*
 * Base class for validators: subclasses implement isValid, which may throw ValidatorException, and
 * the error message is either resolved from a string resource at construction or passed in
 * directly.
 */
package com.valraren.gamesdk.validatorimport

import android.content.Context

abstract class AbstractValidator
{
	@Throws(ValidatorException::class)
	abstract fun isValid(value: String): Boolean

	var context: Context
	var message: String
		private set
	private var mErrorMessageRes: Int = 0

	constructor(c: Context, errorMessageRes: Int)
	{
		context = c
		mErrorMessageRes = errorMessageRes
		message = context.getString(mErrorMessageRes)
	}

	constructor(c: Context, errorMessageString: String)
	{
		context = c
		message = errorMessageString
	}
}
