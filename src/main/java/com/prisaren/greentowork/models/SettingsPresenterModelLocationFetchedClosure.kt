/*
 * Saves a newly fetched location's latitude and longitude in the location repository, then
 * launches the city-name step on the UI thread, handing it this closure.
 */
package com.prisaren.greentowork.models

import android.location.Location

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

/**
 * Stores every new location update, then continues on the UI thread
 */
internal class SettingsPresenterModelLocationFetchedClosure(
        val model: SettingsPresenterModel,
        val location: Location) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // When get() yields null, nothing is stored, but the UI step below still runs.
        model.weakLocationSettingsDataRepository.get()?.let {
            it.storeState(location.latitude, location.longitude)
        }

        launch(UI, block = SettingsPresenterModelLocationFetchedCityNameClosure(this))
    }
}
