/*
 * Contract for a settings screen. It exposes the work-time, ride-duration and city text views and
 * the location-refresh image. It is also asked to check location permission, resolve coordinates
 * to a city, confirm city and country, and schedule notifications.
 */
package com.prisaren.greentowork.ui.fragments

import android.widget.ImageView
import android.widget.TextView
import com.prisaren.greentowork.storage.UserSettings
import java.io.IOException

interface SettingsView {

    val workStartsAtValueTextView : TextView

    val workStartsAtTitleTextView : TextView

    val workEndsAtValueTextView : TextView

    val workEndsAtTitleTextView : TextView

    val rideDurationValueTextView : TextView

    val rideDurationTitleTextView : TextView

    val userCityNameValueTextView : TextView

    val refreshLocationImageView: ImageView

    fun checkLocationPermissionThenStartFetching()

    @Throws(IOException::class)
    fun getCityNameFromCoordinates(lat: Double, lon: Double)

    fun confirmCityCorrect(cityName: String)

    fun confirmCountryCorrect(countryName: String)

    fun scheduleNotifications(userSettings: UserSettings)
}
