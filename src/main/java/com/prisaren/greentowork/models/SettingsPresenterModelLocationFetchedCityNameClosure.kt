package com.prisaren.greentowork.models

import kotlinx.coroutines.experimental.CoroutineScope

/**
 * Asks the view to resolve the city name of the fetched location.
 */
internal class SettingsPresenterModelLocationFetchedCityNameClosure(
        private val closure: SettingsPresenterModelLocationFetchedClosure)
    : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        closure.model.weakView.get()?.getCityNameFromCoordinates(closure.location.latitude, closure.location.longitude)
    }
}
