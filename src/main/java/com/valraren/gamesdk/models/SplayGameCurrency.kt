/*
 * Pairs a type string with a data string and makes the pair Parcelable. writeToParcel writes type
 * and then data, and the Parcel constructor reads them in that same order, so both must change
 * together if fields are added.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayGameCurrency() : Parcelable {
    @JvmField
    var type: String? = null
    @JvmField
    var data: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Null strings survive the round trip, because Parcel writes a null marker and readString then
     * returns null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(data)
    }

    protected constructor(`in`: Parcel) : this() {
        type = `in`.readString()
        data = `in`.readString()
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SplayGameCurrency?> =
            object : Parcelable.Creator<SplayGameCurrency?> {
                override fun createFromParcel(source: Parcel): SplayGameCurrency? {
                    return SplayGameCurrency(source)
                }

                override fun newArray(size: Int): Array<SplayGameCurrency?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
