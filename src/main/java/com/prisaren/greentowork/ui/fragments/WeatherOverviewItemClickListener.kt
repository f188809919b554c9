/*
 * Turns a tapped list position into a details screen. Each click starts a UI coroutine that builds
 * a details object for that position and opens the details activity with the matching model.
 */
package com.prisaren.greentowork.ui.fragments

import com.prisaren.greentowork.storage.WeatherDataRepository
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class WeatherOverviewItemClickListener(private val fragment: FragmentWeatherOverview,
                                       private val weatherDataRepository: WeatherDataRepository,
                                       private val models : Array<WeatherOverviewModel>) : OnItemClickListener {

    override fun itemClicked(position: Int) {
        launch(UI)
        {
            val details = fragment.getWeatherDetailsObject(weatherDataRepository, position)
            // Position must be a valid index into models.
            fragment.openWeatherDetailsActivity(details, models[position])
        }
    }
}
