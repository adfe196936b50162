/*
 * Describes one payment method: a name, a notice, its payment options and its in-app purchase
 * items, where either list may be null. Each list goes through Parcel.writeList, which parcels
 * every SplayPaymentOption or InAppPurchaseItem element. Reading passes each element class's
 * loader so that those elements can be recreated.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentMethod() : Parcelable {
    @JvmField
    var name: String? = null
    @JvmField
    var notice: String? = null
    @JvmField
    var paymentOptions: ArrayList<SplayPaymentOption?>? = null
    @JvmField
    var gpItems: ArrayList<InAppPurchaseItem>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(notice)
        // A presence byte comes before each list so that null and empty stay distinct. A null list
        // writes 0 and nothing else, while an empty list writes 1 followed by a zero-length list.
        if (paymentOptions == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(paymentOptions)
        }
        if (gpItems == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(gpItems)
        }
    }

    protected constructor(`in`: Parcel) : this() {
        name = `in`.readString()
        notice = `in`.readString()
        // Only the exact byte 1 means a list follows. Any other value leaves the field null and
        // reads no list data, which matches what writeToParcel writes.
        if (`in`.readByte().toInt() == 0x01) {
            paymentOptions = ArrayList<SplayPaymentOption?>()
            `in`.readList(paymentOptions, SplayPaymentOption::class.java.classLoader)
        } else {
            paymentOptions = null
        }
        if (`in`.readByte().toInt() == 0x01) {
            gpItems = ArrayList<InAppPurchaseItem>()
            `in`.readList(gpItems, InAppPurchaseItem::class.java.classLoader)
        } else {
            gpItems = null
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SplayPaymentMethod?> =
            object : Parcelable.Creator<SplayPaymentMethod?> {
                override fun createFromParcel(source: Parcel): SplayPaymentMethod? {
                    return SplayPaymentMethod(source)
                }

                override fun newArray(size: Int): Array<SplayPaymentMethod?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
