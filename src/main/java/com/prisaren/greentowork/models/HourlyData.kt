/*
 * Parcelable forecast entry for one hour. Sets and maps treat two entries for the same day of the
 * month and hour as one entry, even if their weather fields differ.
 */
package com.prisaren.greentowork.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HourlyData(
        val condition: String,
        val hour: Int,
        val dayOfTheMonth: Int,
        val chanceOfRain: Int,
        val temperature: Int
) : Parcelable {
    // Entries are identified by day of the month and hour only
    override fun equals(other: Any?): Boolean =
            other is HourlyData && other.dayOfTheMonth == dayOfTheMonth && other.hour == hour

    /**
     * The hash mixes the same two fields that equals compares, so equal entries always share a
     * hash.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + hour
        result = 31 * result + dayOfTheMonth
        return result
    }
}
