/*
 * Carries the outcome of a payment transaction. It is built either from a JSON response through
 * deserialize, or from a Parcel through the protected constructor and CREATOR. writeToParcel and
 * the Parcel constructor must handle the same ten fields in the same order and with the same
 * types, because Parcel data carries no field names. Fields are public and mutable, so callers may
 * change a result after it is built.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class SplayTransResult : Parcelable {

    @JvmField
    var status: Boolean = false
    @JvmField
    var errorCode: Int = 0
    @JvmField
    var message: String? = null
    @JvmField
    var amount: Int = 0
    @JvmField
    var time: String? = null
    @JvmField
    var vtcTransactionId: Long = 0
    @JvmField
    var currency: String? = null
    @JvmField
    var paymentType: String? = null
    @JvmField
    var inGameAmount: Int = 0
    @JvmField
    var orderId: String? = null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The Boolean travels as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte((if (this.status) 1 else 0).toByte())
        dest.writeInt(this.errorCode)
        dest.writeString(this.message)
        dest.writeInt(this.amount)
        dest.writeString(this.time)
        dest.writeLong(this.vtcTransactionId)
        dest.writeString(this.currency)
        dest.writeString(this.paymentType)
        dest.writeInt(this.inGameAmount)
        dest.writeString(this.orderId)
    }

    constructor()

    protected constructor(`in`: Parcel) {
        this.status = `in`.readByte() != 0.toByte()
        this.errorCode = `in`.readInt()
        this.message = `in`.readString()
        this.amount = `in`.readInt()
        this.time = `in`.readString()
        this.vtcTransactionId = `in`.readLong()
        this.currency = `in`.readString()
        this.paymentType = `in`.readString()
        this.inGameAmount = `in`.readInt()
        this.orderId = `in`.readString()
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<SplayTransResult> = object : Parcelable.Creator<SplayTransResult> {
            override fun createFromParcel(source: Parcel): SplayTransResult? {
                return SplayTransResult(source)
            }

            override fun newArray(size: Int): Array<SplayTransResult?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads status, error_code and message, which must all be present, and takes amount, time,
         * type, transaction_id and currency from the optional data object. A missing or mistyped
         * required key raises JSONException, which is caught so the method returns null rather
         * than a half-filled result. inGameAmount and orderId are never read here, so they stay 0
         * and null.
         */
        fun deserialize(data: JSONObject): SplayTransResult? {
            try {
                val result = SplayTransResult()

                result.status = data.getBoolean("status")
                result.errorCode = data.getInt("error_code")
                result.message = data.getString("message")

                // Without a data object, amount and vtcTransactionId stay 0 and time, paymentType
                // and currency stay null.
                if (data.has("data")) {
                    val info = data.getJSONObject("data")
                    result.amount = info.getInt("amount")
                    result.time = info.getString("time")
                    result.paymentType = info.getString("type")
                    result.vtcTransactionId = info.getLong("transaction_id")
                    result.currency = info.getString("currency")
                }
                return result
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

        }
    }
}
