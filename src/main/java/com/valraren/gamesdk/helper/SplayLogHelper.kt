/*
 * Wraps android.util.Log with one switch taken from the stored enable-log preference, so every
 * level from verbose to error is either printed or dropped together.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.util.Log

class SplayLogHelper(context: Context?) {

    private var isEnableLogging: Boolean = false

    init {
        // The flag is read only once, here, so changing the preference later has no effect on an
        // existing instance.
        isEnableLogging = SplayPrefHelper.getInstance(context)!!.isEnableLogging
    }

    fun verbose(tag: String?, message: String?) {
        if (isEnableLogging)
            Log.v(tag, message)
    }

    fun debug(tag: String?, message: String?) {
        if (isEnableLogging)
            Log.d(tag, message)
    }

    fun info(tag: String?, message: String?) {
        if (isEnableLogging)
            Log.i(tag, message)
    }

    fun error(tag: String?, message: String?) {
        if (isEnableLogging)
            Log.e(tag, message)
    }

}
