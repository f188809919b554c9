/*
 * Runs as a background job and does nothing until first-time setup is recorded in shared
 * preferences. After setup it waits for a data sync, schedules periodic syncs and then schedules
 * weather alert notifications from the stored time settings. The work runs inside runBlocking on
 * the job's worker thread, so the job lasts until every step ends.
 */
package com.prisaren.greentowork.api

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import com.prisaren.greentowork.storage.TimeSettingsDataRepository
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.NotificationsScheduler
import kotlinx.coroutines.experimental.runBlocking

class SyncSchedulerService: JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        val appClass = baseContext.applicationContext as AppClass
        val sharedPreferencesStorage = appClass.sharedPreferencesStorage
        runBlocking {
            val appSetupDone = sharedPreferencesStorage.getBooleanValue(AppClass.APP_FIRST_SETUP_RUN_KEY, false)
            if (appSetupDone) {
                // join blocks until the sync ends, so scheduling only starts after the data is
                // refreshed.
                syncData(application).join()
                schedulePeriodicSync()
                scheduleWeatherAlertNotification(baseContext, appClass.settingsDataRepository)
            }
        }
    }

    /**
     * restoreState runs before getSettings so the scheduler receives the stored values, and only
     * when every setting is present.
     */
    private suspend fun scheduleWeatherAlertNotification(context: Context, timeSettingsDataRepository: TimeSettingsDataRepository) {
        if (timeSettingsDataRepository.allDataSet()) {
            timeSettingsDataRepository.restoreState()
            NotificationsScheduler.scheduleNotifications(context, timeSettingsDataRepository.getSettings())
        }
    }

    companion object {
        val SYNC_FINISHED_INTENT_FILTER = "com.prisaren.greentowork.api.sync.finished"

        fun enqueueWork(context: Context, work: Intent) = JobIntentService.enqueueWork(context, SyncSchedulerService::class.java, 100, work)
    }
}
