/*
 * Stores the chosen UI language in the default shared preferences and applies it by building a
 * Context whose configuration uses that locale. setNewLocale saves the language and then applies
 * it, while setLocale reapplies the stored choice. Callers must use the returned Context for the
 * language to take effect.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

object LocaleManager {
    const val LANGUAGE_ENGLISH = "en"
    const val LANGUAGE_VIETNAMESE = "vi"
    private const val LANGUAGE_KEY = "language_key"

    /**
     * apply previously stored language
     */
    fun setLocale(context: Context): Context {
        return updateResources(context, getLanguage(context))
    }

    /**
     * Set new Locale with context
     */
    fun setNewLocale(context: Context, language: String): Context {
        persistLanguage(context, language)
        return updateResources(context, language)
    }

    /**
     * get stored language
     */
    fun getLanguage(context: Context?): String {
        // Falls back to Vietnamese when no language has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, LANGUAGE_VIETNAMESE).toString()
    }

    /**
     * persist current language
     */
    @SuppressLint("ApplySharedPref")
    private fun persistLanguage(context: Context, language: String) {
        // commit writes synchronously, so the value is saved before updateResources runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, language).commit()
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        // This also changes the process-wide default locale, which affects formatting everywhere
        // in the process.
        Locale.setDefault(locale)

        val res = context.resources
        val config = Configuration(res.configuration)
        val contextWithLang: Context
        //API_level >= 17:
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale)
            contextWithLang = context.createConfigurationContext(config)
        } else {
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
            contextWithLang = context
        }

        return contextWithLang
    }

    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        // API 24 and later keep a list of locales, and its first entry is the primary one.
        return if (Build.VERSION.SDK_INT >= 24) config.locales[0]
        else config.locale
    }
}
