/*
 * The signed-in account as the account server hands it out: tokens, expiry, id, name, e-mail and
 * the account type (0 a normal account, 1 a guest). deserialize reads the whole reply envelope and
 * takes the session from its data object; the Parcel form carries the same seven fields in the
 * order writeToParcel writes them, so a session can travel in a broadcast or fragment arguments.
 * Fields are public and mutable: callers blank the e-mail before passing a session on.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class SplaySession : Parcelable {

    @JvmField
    var accessToken: String? = null
    @JvmField
    var refreshToken: String? = null
    @JvmField
    var expireDate: String? = null
    @JvmField
    var userId: String? = null
    @JvmField
    var userName: String? = null
    @JvmField
    var email: String? = null
    @JvmField
    var accountType: Int = 0

    constructor()

    protected constructor(`in`: Parcel) {
        accessToken = `in`.readString()
        refreshToken = `in`.readString()
        expireDate = `in`.readString()
        userId = `in`.readString()
        userName = `in`.readString()
        email = `in`.readString()
        accountType = `in`.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accessToken)
        dest.writeString(refreshToken)
        dest.writeString(expireDate)
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(email)
        dest.writeInt(accountType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SplaySession> = object : Parcelable.Creator<SplaySession> {
            override fun createFromParcel(source: Parcel): SplaySession {
                return SplaySession(source)
            }

            override fun newArray(size: Int): Array<SplaySession?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The reply must hold a data object with access_token, user_id and user_name; the other
         * fields fall back to "" (account_type to 0, a normal account). Anything missing of the
         * required part gives null instead of a half-filled session.
         */
        fun deserialize(response: JSONObject): SplaySession? {
            return try {
                val data = response.getJSONObject("data")
                SplaySession().apply {
                    accessToken = data.getString("access_token")
                    userId = data.getString("user_id")
                    userName = data.getString("user_name")
                    refreshToken = data.optString("refresh_token")
                    expireDate = data.optString("expire_date")
                    email = data.optString("email")
                    accountType = data.optInt("account_type", 0)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }
}
