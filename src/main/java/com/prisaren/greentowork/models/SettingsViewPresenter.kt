package com.prisaren.greentowork.models

import android.location.Address
import android.location.Location

import com.prisaren.greentowork.ui.fragments.Presenter

interface SettingsViewPresenter:Presenter{
    /**
     * Method that gets called from the view when new location data is fetched
     */
    fun locationFetched(location: Location)

    /**
     * Method that gets called from the view when new location data is fetched,
     * and we have converted it into city name
     */
    fun cityNameDecoded(cityName: Address)

    /**
     * Method that gets called from the view when the city name is confirmed
     */
    fun cityNameConfirmed(cityName: String)

    /**
     * Method that gets called from the view when new time data is picked
     */
    fun timePicked(hour: Int, minute: Int, timePickedFor: String)
}
