/*
 * Restores location and time settings in the background, then shows saved data or has the view
 * check location permission and start fetching.
 */
package com.prisaren.greentowork.models

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.launch

internal class SettingsPresenterModelStartPresentingClosure(
        private val model: SettingsPresenterModel) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        /* Restore values */
        launch(CommonPool + model.parentJob){
            // The join() waits for both restores to finish before the check below.
            model.weakLocationSettingsDataRepository.get()?.restoreState()
            model.timeSettingsDataRepository.restoreState()
        }.join()

        // A zero latitude or an empty city name means there is no usable saved location, and a
        // null repository skips both branches.
        model.weakLocationSettingsDataRepository.get()?.let { repository ->
            if (repository.lat != 0.0 && repository.userCityName.isNotEmpty()) {

                model.displayData()
            } else {
                model.weakView.get()?.checkLocationPermissionThenStartFetching()
            }

        }
    }
}
