/*
 * Carries one day's precipitation figures for the trip to work and the trip back, and is
 * parcelable so it can be put into intents or bundles.
 */
package com.prisaren.greentowork.ui.fragments

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class WeatherOverviewModel(val day: String,
                                val precipitationToWork: Int,
                                val precipitationFromWork: Int) : Parcelable {

    companion object {
        /**
         * Writers and readers must use this same key to store and fetch the model.
         */
        val INTENT_KEY = "precipitation_model"
    }
}
