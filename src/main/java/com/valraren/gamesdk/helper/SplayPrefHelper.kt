/*
 * Process-wide store for SDK session, identity and configuration values, backed by a
 * SplaySecuredPrefs instance. getInstance creates the single helper on first use and calls init,
 * which sets up the preferences and one Editor that every setter reuses. Each setter puts its
 * value and commits at once. Each getter reads back with an empty-string default, or -1 and false
 * for the number and flag values. All accessors are synchronized on the helper, so one accessor's
 * put and commit never interleave with another's on the shared editor.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.SharedPreferences
import com.valraren.gamesdk.core.SplaySecuredPrefs
import com.valraren.gamesdk.models.SplaySession

class SplayPrefHelper {
    /**
     * This is null until init runs, and every getter except googleAdvertising dereferences it with
     * !!. The helper must therefore come from getInstance or have init called first.
     */
    private var preferences: SharedPreferences? = null
    /**
     * One editor is kept for the helper's lifetime instead of calling edit() per write, so all
     * setters queue onto and commit this same editor.
     */
    private var editor: SharedPreferences.Editor? = null


    /**
     * Repeat calls change nothing: the null checks keep the existing preferences and editor, even
     * if a different Context is passed.
     */
    fun init(context: Context?): SplayPrefHelper {
        if (preferences == null) {
            preferences = SplaySecuredPrefs(context)
        }
        if (editor == null) {
            editor = preferences!!.edit()
        }
        return this
    }

    /**
     * Puts every session field and sets the login flag to true before a single commit.
     */
    @Synchronized
    fun setSession(session: SplaySession) {
        editor!!.putString("com.valraren.gamesdk.pref.accesstoken", session.accessToken)
        editor!!.putString("com.valraren.gamesdk.pref.refreshtoken", session.refreshToken)
        editor!!.putString("com.valraren.gamesdk.pref.expire", session.expireDate)
        editor!!.putString("com.valraren.gamesdk.pref.userid", session.userId)
        editor!!.putString("com.valraren.gamesdk.pref.username", session.userName)
        editor!!.putInt("com.valraren.gamesdk.pref.accountype", session.accountType)
        editor!!.putBoolean("com.valraren.gamesdk.pref.login", true)
        editor!!.commit()
    }


    /**
     * Logs out by overwriting the session keys with blanks, -1 and false rather than removing
     * them. As a result, getUserId, userName, getAccessToken and accountType then return the same
     * values as when nothing was ever stored. Agency, API keys, device id and the other settings
     * are left untouched.
     */
    @Synchronized
    fun clear() {
        editor!!.putString("com.valraren.gamesdk.pref.accesstoken", "")
        editor!!.putString("com.valraren.gamesdk.pref.refreshtoken", "")
        editor!!.putString("com.valraren.gamesdk.pref.expire", "")
        editor!!.putString("com.valraren.gamesdk.pref.userid", "")
        editor!!.putString("com.valraren.gamesdk.pref.username", "")
        editor!!.putInt("com.valraren.gamesdk.pref.accountype", -1)
        editor!!.putBoolean("com.valraren.gamesdk.pref.login", false)
        editor!!.commit()
    }

    @get:Synchronized
    val agencyId: String?
        get() = preferences!!.getString("com.valraren.gamesdk.agencyId", "")

    @Synchronized
    fun setAgencyId(agencyId: String?) {
        editor!!.putString("com.valraren.gamesdk.agencyId", agencyId)
        editor!!.commit()
    }

    /**
     * Unlike most getters, this returns a non-null String. Calling toString() on a null result
     * would give the text null.
     */
    @Synchronized
    fun getUserId(): String {
        return preferences!!.getString("com.valraren.gamesdk.pref.userid", "").toString()
    }

    @get:Synchronized
    val userName: String?
        get() = preferences!!.getString("com.valraren.gamesdk.pref.username", "")


    @Synchronized
    fun setUserName(name: String?) {
        editor!!.putString("com.valraren.gamesdk.pref.username", name)
        editor!!.commit()
    }

    @get:Synchronized
    val deviceId: String?
        get() = preferences!!.getString("com.valraren.gamesdk.did", "")


    @Synchronized
    fun setDeviceId(deviceId: String?) {
        editor!!.putString("com.valraren.gamesdk.did", deviceId)
        editor!!.commit()
    }

    @get:Synchronized
    val isEnableLogging: Boolean
        get() = preferences!!.getBoolean("com.valraren.gamesdk.pref.enablelog", false)

    @Synchronized
    fun setEnableLogging(enableLogging: Boolean) {
        editor!!.putBoolean("com.valraren.gamesdk.pref.enablelog", enableLogging)
        editor!!.commit()
    }


    @Synchronized
    fun getApiKey(): String? {
        return preferences!!.getString("com.valraren.gamesdk.pref.apikey", "")
    }


    @Synchronized
    fun setApiKey(apiKey: String?) {
        editor!!.putString("com.valraren.gamesdk.pref.apikey", apiKey)
        editor!!.commit()
    }

    @Synchronized
    fun getSandboxApiKey(): String? {
        return preferences!!.getString("com.valraren.gamesdk.pref.sb_apikey", "")
    }

    @Synchronized
    fun setSandboxApiKey(sandboxApiKey: String?) {
        editor!!.putString("com.valraren.gamesdk.pref.sb_apikey", sandboxApiKey)
        editor!!.commit()
    }

    @Synchronized
    fun getAccessToken(): String {
        return preferences!!.getString("com.valraren.gamesdk.pref.accesstoken", "").toString()
    }

    @get:Synchronized
    val accountType: Int
        get() = preferences!!.getInt("com.valraren.gamesdk.pref.accountype", -1)

    @Synchronized
    fun setPartnerInfo(info: String?) {
        editor!!.putString("com.valraren.gamesdk.payment.info", info)
        editor!!.commit()
    }

    @Synchronized
    fun setAutoLogin(isAutoLogin: Boolean) {
        editor!!.putBoolean("com.valraren.gamesdk.pref.auto.login", isAutoLogin)
        editor!!.commit()
    }

    @Synchronized
    fun setReferrer(referrer: String?) {
        editor!!.putString("com.valraren.gamesdk.referrer", referrer)
        editor!!.commit()
    }

    @Synchronized
    fun getReferrer(): String? {
        return preferences!!.getString("com.valraren.gamesdk.referrer", "")
    }

    @Synchronized
    fun setAnnouncement(announcement: String?) {
        editor!!.putString("com.valraren.gamesdk.announcement", announcement)
        editor!!.commit()
    }

    @Synchronized
    fun getAnnouncement(): String? {
        return preferences!!.getString("com.valraren.gamesdk.announcement", "")
    }


    @get:Synchronized
    val googleAdvertising: String?
        get() = if (preferences != null) {
            preferences!!.getString(
                "helper_google_advertising",
                ""
            )
        } else {
            ""
        }

    @Synchronized
    fun setGoogleAdvertising(adsId: String?) {
        editor!!.putString("helper_google_advertising", adsId)
        editor!!.commit()
    }

    @get:Synchronized
    val firstOpen: String?
        get() = preferences!!.getString("first_open", "")

    @Synchronized
    fun setFirstOpen(firstOpen: String?) {
        editor!!.putString("first_open", firstOpen)
        editor!!.commit()
    }

    @get:Synchronized
    val appsFlyerId: String?
        get() = preferences!!.getString("appsFlyerId", "")

    @Synchronized
    fun setAppsFlyerId(appsFlyerId: String?) {
        editor!!.putString("appsFlyerId", appsFlyerId)
        editor!!.commit()
    }

    @get:Synchronized
    val packageName: String?
        get() = preferences!!.getString("packageName", "")

    @Synchronized
    fun setPackageName(packageName: String?) {
        editor!!.putString("packageName", packageName)
        editor!!.commit()
    }

    @get:Synchronized
    val clientIp: String?
        get() = preferences!!.getString("clientIp", "")

    @Synchronized
    fun setClientIp(clientIp: String?) {
        editor!!.putString("clientIp", clientIp)
        editor!!.commit()
    }

    companion object {
        @Volatile
        private var defaultInstance: SplayPrefHelper? = null
        /**
         * Uses double-checked locking on the class object. The Context from the first call builds
         * the store, and later calls get the same instance whatever Context they pass.
         */
        fun getInstance(context: Context?): SplayPrefHelper? {
            if (null == defaultInstance) {
                synchronized(SplayPrefHelper::class.java) {
                    if (null == defaultInstance) {
                        defaultInstance = SplayPrefHelper()
                        defaultInstance!!.init(context)
                    }
                }
            }
            return defaultInstance
        }
    }
}
