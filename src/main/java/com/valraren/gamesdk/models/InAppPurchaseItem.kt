/*
 * Holds one in-app purchase product (id, price text, game currency amount and promotion) and turns
 * it into and out of an Android Parcel, so it can travel in Intents or Bundles or sit inside
 * SplayPaymentMethod.gpItems. writeToParcel and the Parcel constructor must handle the fields in
 * the same order: two strings, then two doubles.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class InAppPurchaseItem() : Parcelable {
    @JvmField
    var productId: String? = null
    @JvmField
    var price: String? = null
    @JvmField
    var gameCurrencyAmount = 0.0
    @JvmField
    var promotion = 0.0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order is the parcel format, and the Parcel constructor reads it back strictly by
     * position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(price)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    protected constructor(`in`: Parcel) : this() {
        productId = `in`.readString()
        price = `in`.readString()
        gameCurrencyAmount = `in`.readDouble()
        promotion = `in`.readDouble()
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<InAppPurchaseItem?> =
            object : Parcelable.Creator<InAppPurchaseItem?> {
                override fun createFromParcel(source: Parcel): InAppPurchaseItem? {
                    return InAppPurchaseItem(source)
                }

                override fun newArray(size: Int): Array<InAppPurchaseItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
