package com.gardaria.gourmia.ui.main.devices.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One row of a preset group: a section title (shown bold) or a plain value.
 */
class Artist(val name: String?, val isSection: Boolean) : Parcelable {

    fun isFavorite(): Boolean = isSection

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeByte(if (isSection) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Artist> {
            override fun createFromParcel(source: Parcel) = Artist(source.readString(), source.readByte().toInt() != 0)
            override fun newArray(size: Int) = arrayOfNulls<Artist>(size)
        }
    }
}
