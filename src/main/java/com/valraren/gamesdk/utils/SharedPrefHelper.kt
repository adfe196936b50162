/*
 * Stores and reads boolean and string flags in one private SharedPreferences file, with the key
 * names given as constants. Every read and write opens that file by name through the Context
 * passed in. Writes commit synchronously and return whether the value reached storage.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

object SharedPrefHelper {
    private val TAG = SharedPrefHelper::class.java.simpleName
    const val PREF_NAME = "VALRAREN_SDK_PREFERENCES"
    const val MODE = Context.MODE_PRIVATE

//    define key here
    const val DEVICE_ID = "DEVICE_ID"
    const val FIRST_OPEN = "FIRST_OPEN"
    const val FIRST_UPDATE = "FIRST_UPDATE"
    const val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL"
    const val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"
    const val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"

    /**
     * Every read and write comes through here, so a null context fails at once with
     * IllegalArgumentException instead of deeper in the framework.
     */
    private fun getPreferences(context: Context?): SharedPreferences {

        if (context == null) {
            throw IllegalArgumentException("Context must not be null")
        }
        return context.getSharedPreferences(PREF_NAME, MODE)
    }
    //returns SharedPreferences.Editor for Preferences
    private fun getEditor(context: Context): SharedPreferences.Editor {
        return getPreferences(context).edit()
    }

    @SuppressLint("ApplySharedPref")
    fun writeBoolean(context: Context, key: String?, value: Boolean?): Boolean {
        // commit writes on the calling thread and returns its success flag; the annotation above
        // turns off the lint check that prefers apply.
        return getEditor(context).putBoolean(key, value!!).commit()
    }

    fun readBoolean(context: Context?, key: String?, defValue: Boolean): Boolean {

        return getPreferences(context).getBoolean(key, defValue)
    }
    @SuppressLint("ApplySharedPref")
    fun writeString(context: Context, key: String?, value: String?): Boolean {

        return getEditor(context).putString(key, value).commit()
    }

    fun readString(context: Context?, key: String?, defValue: String?): String {
        return getPreferences(context).getString(key, defValue).toString()
    }


}
