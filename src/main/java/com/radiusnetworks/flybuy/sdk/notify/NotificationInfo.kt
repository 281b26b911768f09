/*
 * Carries a notification's title, message and optional string map across Android Parcels.
 * writeToParcel writes the title, the message and an int flag (1 for a map, 0 for null), then, if
 * a map is present, its entry count followed by alternating keys and values. createFromParcel
 * reads the same fields in that exact order, so any change to one side must be mirrored in the
 * other.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

import java.util.LinkedHashMap

@Deprecated(message = "This class has been deprecated in Notify.")
public data class NotificationInfo(
    val title: String,
    val message: String,
    val data: Map<String, String>? = null
) : Parcelable {
    class NotificationInfoCreator : Creator<NotificationInfo> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): NotificationInfo {
            val title = parcel.readString()!!
            val message = parcel.readString()!!
            // The flag decides whether a count and entries follow; a two-entry map is read as flag
            // 1, count 2, then key, value, key, value.
            val data = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written.
                val data = LinkedHashMap<String?, String?>(size)
                repeat(size) {
                    val key = parcel.readString()
                    val value = parcel.readString()
                    data[key] = value
                }
                data as Map<String, String>
            } else null
            return NotificationInfo(title, message, data)
        }

        override fun newArray(size: Int): Array<NotificationInfo?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(message)
        if (data != null) {
            parcel.writeInt(1)
            parcel.writeInt(data.size)
            data.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    public companion object {
        @Suppress("Unused")
        @JvmField
        public val CREATOR: Creator<NotificationInfo> = NotificationInfoCreator()
    }
}
