/*
 * Base of the field checks a Form runs: each subclass checks its own fields, shows its own error
 * and answers through isValid.
 */
package com.valraren.gamesdk.validatorimport

abstract class AbstractValidate {
    abstract fun isValid(): Boolean
}
