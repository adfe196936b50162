/*
 * Describes one purchase event record parsed from a JSON response and passes it between components
 * as a Parcelable. getList turns the response's "data" array into a list of models. The Parcel
 * constructor rebuilds an instance from the five strings that writeToParcel writes, in the same
 * order. The no-argument constructor is private, so instances come only from getList or from a
 * Parcel.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class PurchaseModel private constructor() : Parcelable {
    @JvmField
    var accountid: String? = null
    @JvmField
    var transaction_id: String? = null
    @JvmField
    var amount: String? = null
    @JvmField
    var payment_type: String? = null
    @JvmField
    var currency: String? = null
    @JvmField
    var eventName: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transaction_id)
        dest.writeString(amount)
        dest.writeString(payment_type)
        dest.writeString(currency)
        dest.writeString(eventName)
    }

    protected constructor(`in`: Parcel) : this() {
        transaction_id = `in`.readString()
        amount = `in`.readString()
        payment_type = `in`.readString()
        currency = `in`.readString()
        eventName = `in`.readString()
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PurchaseModel?> =
            object : Parcelable.Creator<PurchaseModel?> {
                override fun createFromParcel(source: Parcel): PurchaseModel? {
                    return PurchaseModel(source)
                }

                override fun newArray(size: Int): Array<PurchaseModel?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Returns an empty list when "data" is missing or is not an array. Returns null if any
         * element is not a JSON object, because getJSONObject then throws and the whole parse is
         * dropped. A missing key gives an empty string, since optString falls back to "" when the
         * key is absent. For example, {"data":[{"currency":"USD"}]} yields one model with currency
         * "USD" and the other four parsed fields empty.
         */
        fun getList(json: JSONObject): List<PurchaseModel>? {
            val list: MutableList<PurchaseModel> = ArrayList()
            try {
                val jsonArray = json.optJSONArray("data")
                if (jsonArray != null) {
                    for (i in 0..<jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val purchase = PurchaseModel()
                        purchase.transaction_id = jsonObject.optString("transactionId")
                        purchase.amount = jsonObject.optString("purchaseAmount")
                        purchase.payment_type = jsonObject.optString("paymentType")
                        purchase.currency = jsonObject.optString("currency")
                        purchase.eventName = jsonObject.optString("eventName")
                        list.add(purchase)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
            return list
        }
    }
}
