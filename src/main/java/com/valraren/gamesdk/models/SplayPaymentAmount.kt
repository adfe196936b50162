/*
 * Carries one payment tier as three doubles (paid amount, game currency granted and promotion). It
 * is Parcelable so that lists of it can be nested in SplayPaymentOption.amounts.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentAmount() : Parcelable {
    @JvmField
    var amount = 0.0
    @JvmField
    var gameCurrencyAmount = 0.0
    @JvmField
    var promotion = 0.0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The doubles are read back only by position, so swapping two writes would quietly exchange
     * values instead of failing. Keep this order matched with the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(amount)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    protected constructor(`in`: Parcel) : this() {
        amount = `in`.readDouble()
        gameCurrencyAmount = `in`.readDouble()
        promotion = `in`.readDouble()
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SplayPaymentAmount?> =
            object : Parcelable.Creator<SplayPaymentAmount?> {
                override fun createFromParcel(source: Parcel): SplayPaymentAmount? {
                    return SplayPaymentAmount(source)
                }

                override fun newArray(size: Int): Array<SplayPaymentAmount?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
