/*
 * Public details of an account, looked up by user name for the forgot-password screens: the name
 * and the masked mobile number and e-mail ("" when the account has none). deserialize reads the
 * reply envelope and takes the details from its data object; the Parcel form carries the three
 * fields in the order writeToParcel writes them, so the details pass from screen to screen.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class SplayUserInfo : Parcelable {

    @JvmField
    var userName: String? = null
    @JvmField
    var mobile: String? = null
    @JvmField
    var email: String? = null

    constructor()

    protected constructor(`in`: Parcel) {
        userName = `in`.readString()
        mobile = `in`.readString()
        email = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userName)
        dest.writeString(mobile)
        dest.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SplayUserInfo> = object : Parcelable.Creator<SplayUserInfo> {
            override fun createFromParcel(source: Parcel): SplayUserInfo {
                return SplayUserInfo(source)
            }

            override fun newArray(size: Int): Array<SplayUserInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Null when the reply has no data object or its user_name is missing; a missing mobile or
         * email reads as "".
         */
        fun deserialize(response: JSONObject): SplayUserInfo? {
            return try {
                val data = response.getJSONObject("data")
                SplayUserInfo().apply {
                    userName = data.getString("user_name")
                    mobile = data.optString("mobile")
                    email = data.optString("email")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }
}
