/*
 * Extension on FragmentWeatherOverview, run inside a coroutine, that reloads settings and weather
 * data, checks for gaps, rebuilds the list adapter and stops the refresh spinner.
 */
package com.prisaren.greentowork.ui.fragments

import android.support.v4.widget.SwipeRefreshLayout
import com.prisaren.greentowork.R
import com.prisaren.greentowork.ui.AppClass
import java.util.Calendar

internal suspend fun FragmentWeatherOverview.loadAndRefresh() {
    // Needs an attached fragment, since a null activity fails this cast.
    val app = activity?.application as AppClass
    val settingsDataRepository = app.settingsDataRepository
    val weatherDataRepository = app.weatherDataRepository
    settingsDataRepository.restoreState()
    weatherDataRepository.retrieveSelf()
    val time = Calendar.getInstance()
    checkIfDataIsMissing(weatherDataRepository)
    setupAdapter(settingsDataRepository, time, weatherDataRepository.weatherData, weatherDataRepository)
    // Needs the fragment's view; view!! throws if it is gone.
    val refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    refreshLayout.isRefreshing = false
}
