/*
 * Shared action strings for login (success, cancel, error), logout (success, error) and a finished
 * purchase. Callers match these exact strings.
 */
package com.valraren.gamesdk.common

object SplayAction {
    const val LOGIN_SUCCESS_ACTION = "com.splay.login.success"
    const val LOGIN_CANCEL_ACTION = "com.splay.login.cancel"
    const val LOGIN_ERROR_ACTION = "com.splay.login.error"

    const val LOGOUT_SUCCESS_ACTION = "com.splay.logout.success"
    const val LOGOUT_ERROR_ACTION = "com.splay.logout.error"

    const val PURCHASE_FINISHED_ACTION = "com.splay.purchase.finished"
}
