/*
 * Loads stored weather data on a background pool, works out rain chances for the trips to and from
 * the destination from that data and the alert settings, and writes both into the given text
 * views. It suspends, so it runs inside a coroutine, and the views are set back in the caller's
 * context, which must be one allowed to touch views.
 */
package com.prisaren.greentowork.ui.fragments

import android.widget.TextView

import com.prisaren.greentowork.R
import com.prisaren.greentowork.models.WeatherData
import com.prisaren.greentowork.storage.RainAlertChecker
import com.prisaren.greentowork.storage.RainAlertSettings
import com.prisaren.greentowork.storage.WeatherDataRepository

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.run

internal suspend fun CoroutineScope.showRainChanceUpdate(trip: FragmentSingleTrip,
                                                         weatherDataRepository: WeatherDataRepository,
                                                         rainAlertSettings: RainAlertSettings,
                                                         rainChanceToDestination: TextView,
                                                         rainChanceFromDestination: TextView) {
    // Weather data is loaded on the common pool, the views are updated afterwards
    val weatherData: WeatherData = run(CommonPool) {
        // The blocking retrieval stays off the caller's thread, and the function suspends until it
        // returns.
        weatherDataRepository.retrieve()
    }

    val rainAlertInfo =
            RainAlertChecker.getRainAlertInfo(rainAlertSettings, weatherData)

    // Both legs share one format resource, with each chance filling its single argument.
    rainChanceToDestination.text = trip.resources.getString(
            R.string.rain_chance_percent_string,
            rainAlertInfo.rainChanceToDestination
    )

    rainChanceFromDestination.text = trip.resources.getString(
            R.string.rain_chance_percent_string,
            rainAlertInfo.rainChanceFromDestination
    )
}
