/*
 * Carries one day's hourly data, date and condition text as a Parcelable, so it can be passed
 * between activities.
 */
package com.prisaren.greentowork.ui.activities

import android.annotation.SuppressLint
import android.os.Parcelable
import com.prisaren.greentowork.models.HourlyData
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class WeatherDetails(
    val hourlyData: List<HourlyData>,
    val date: String,
    val condition: String
) : Parcelable {
    companion object {
        /**
         * These live in the companion, so they are read as WeatherDetails.INTENT_KEY without an
         * instance.
         */
        val INTENT_KEY = "weather_details"
        val SINGLE_TRIP_MODE = "is_single_trip"
    }
}
