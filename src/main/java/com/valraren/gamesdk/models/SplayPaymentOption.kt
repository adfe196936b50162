/*
 * Groups the payment amounts offered for one currency and country and parcels them. It holds a
 * list of SplayPaymentAmount, and SplayPaymentMethod in turn holds a list of these in its
 * paymentOptions.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentOption() : Parcelable {
    @JvmField
    var currency: String? = null
    @JvmField
    var country: String? = null
    @JvmField
    var amounts: List<SplayPaymentAmount?>? = null


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.currency)
        dest.writeString(this.country)
        // Uses the same presence-byte scheme as SplayPaymentMethod: 0 for a null list, or 1
        // followed by the list. An empty amounts list therefore comes back empty rather than null.
        if (amounts == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(this.amounts)
        }
    }

    protected constructor(`in`: Parcel) : this() {
        this.currency = `in`.readString()
        this.country = `in`.readString()
        if (`in`.readByte().toInt() == 0x01) {
            // A fresh ArrayList is needed because readList adds elements into the list it is
            // given. The class loader lets each SplayPaymentAmount element be rebuilt.
            amounts = ArrayList<SplayPaymentAmount?>()
            `in`.readList(this.amounts, SplayPaymentAmount::class.java.classLoader)
        } else {
            amounts = null
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SplayPaymentOption?> =
            object : Parcelable.Creator<SplayPaymentOption?> {
                override fun createFromParcel(source: Parcel): SplayPaymentOption? {
                    return SplayPaymentOption(source)
                }

                override fun newArray(size: Int): Array<SplayPaymentOption?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
