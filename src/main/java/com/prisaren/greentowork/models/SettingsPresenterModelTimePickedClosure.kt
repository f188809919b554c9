package com.prisaren.greentowork.models

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

/**
 * Stores the picked time, then reschedules the notification and refreshes the display on the UI thread
 */
internal class SettingsPresenterModelTimePickedClosure(
        private val model: SettingsPresenterModel,
        private val timePickedFor: String,
        private val hour: Int,
        private val minute: Int) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        model.setTimePickedFor(timePickedFor, hour, minute)

        launch(UI){
            model.scheduleWeatherAlertNotification()

            model.displayData()
        }
    }
}
