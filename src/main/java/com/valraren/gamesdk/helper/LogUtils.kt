/*
 * Builds prefixed log tags and passes messages to android.util.Log, filtered by a global on/off
 * switch and a minimum level. Debug and verbose calls need the switch on and LOG_LEVEL at or below
 * their own level. Info calls need only the switch, while warnings and errors always go through.
 * Both settings are mutable object state shared by every caller.
 */
package com.valraren.gamesdk.helper

import android.util.Log

object LogUtils {
    private const val LOG_PREFIX = "splay_"
    private const val LOG_PREFIX_LENGTH = LOG_PREFIX.length
    private const val MAX_LOG_TAG_LENGTH = 23

    // Long names are cut so that the prefixed tag stays within the tag length limit.
    fun makeLogTag(name: String): String {
        // The prefix is 6 characters, so names longer than 17 are cut. For example, a 20-character
        // name keeps its first 16 characters, which gives a 22-character tag.
        return if (name.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            LOG_PREFIX + name.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1)
        } else
            LOG_PREFIX + name
    }

    /**
     * Builds a log tag from [Class.getSimpleName].
     * @param cls the class.
     * *
     * @return the prefixed tag made from the simple class name.
     */
    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    /**
     * This compares two equal literals, so logging starts off. Callers must set it to true to get
     * any debug, verbose or info output.
     */
    var LOGGING_ENABLED: Boolean = !"release".equals("release", ignoreCase = true)

    /**
     * Log.DEBUG is above Log.VERBOSE, so at this default LOGD prints and LOGV is dropped. Lowering
     * the level to Log.VERBOSE lets both through.
     */
    var LOG_LEVEL: Int = Log.DEBUG

    fun LOGD(tag: String?, message: String?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message)
        }
    }

    fun LOGD(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message, cause)
        }
    }

    fun LOGV(tag: String?, message: String?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, message)
        }
    }

    fun LOGV(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, message, cause)
        }
    }

    fun LOGI(tag: String?, message: String?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message)
        }
    }

    fun LOGI(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message, cause)
        }
    }

    /**
     * Unlike the methods above, warnings and errors ignore both LOGGING_ENABLED and LOG_LEVEL.
     */
    fun LOGW(tag: String?, message: String?) {
        Log.w(tag, message)
    }

    fun LOGW(tag: String?, message: String?, cause: Throwable?) {
        Log.w(tag, message, cause)
    }

    fun LOGE(tag: String?, message: String?) {
        Log.e(tag, message)
    }

    fun LOGE(tag: String?, message: String?, cause: Throwable?) {
        Log.e(tag, message, cause)
    }
}
