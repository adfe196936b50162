/*
 * Exception that isValid implementations may throw; every constructor only forwards an optional
 * message and cause to Exception.
 */
package com.valraren.gamesdk.validatorimport

class ValidatorException : Exception
{
	companion object
	{
		private const val serialVersionUID = 1L
	}

	constructor() : super()

	constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable)

	constructor(detailMessage: String?) : super(detailMessage)

	constructor(throwable: Throwable?) : super(throwable)
}
