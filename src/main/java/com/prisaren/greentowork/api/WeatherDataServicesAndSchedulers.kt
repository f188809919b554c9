/*
 * Refreshes stored weather data from a REST API when it is stale, or books a later one-time job
 * when the API may not be called yet. syncData checks the last-update time and hands stale cases
 * to scheduleNextRequest, which asks the request scheduler whether a call is allowed now. A
 * successful call is parsed, persisted and announced by a local broadcast.
 */
package com.prisaren.greentowork.api

import android.app.Application
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.prisaren.greentowork.models.WeatherApiResponseModel
import com.prisaren.greentowork.storage.LocationSettingsDataRepository
import com.prisaren.greentowork.storage.SharedPreferencesStorage
import com.prisaren.greentowork.storage.WeatherDataRepository
import com.prisaren.greentowork.ui.AppClass
import com.evernote.android.job.JobRequest
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

/**
 * Returns the launched coroutine at once; inside it, location state is restored before coordinates
 * are read for the request.
 */
fun syncData(application: Application): Job {
    val locationRepository = (application as AppClass).locationRepository
    val storage = application.sharedPreferencesStorage
    val weatherApiRequestScheduler = application.weatherApiRequestScheduler

    System.out.println("sync service weather data update service init : on START job")
    return launch {
        locationRepository.restoreState()
        val lastWeatherDataUpdatedMillis = storage.getLongValue(WeatherDataRepository.WEATHER_DATA_UPDATE_TIME_MILLIS, 0)
        val timeNowMillis = Calendar.getInstance().timeInMillis
        // An update is due only when the last update plus the frequency is strictly earlier than
        // now. With no stored time the default 0 is used. With a frequency of 3600000 ms and a
        // last update at 1000000 ms, any time after 4600000 ms triggers a request.
        val timeToUpdate =
                lastWeatherDataUpdatedMillis + WeatherDataRepository.WEATHER_DATA_UPDATE_FREQUENCY_MILLIS < timeNowMillis
        if (timeToUpdate) {
            //make update
            System.out.println("sync service data CAN be updated")
            scheduleNextRequest(application,
                    WeatherDataRepository(storage),
                    weatherApiRequestScheduler,
                    application.RESTClient,
                    locationRepository.getCoordinatesForRestClient()
            )
        } else {
            System.out.println("sync service data can NOT be updated!")
            //don't do anything
        }
    }
}

private suspend fun scheduleNextRequest(
        context: Context,
        weatherDataRepository: WeatherDataRepository,
        weatherApiRequestsScheduler: WeatherApiRequestsScheduler,
        weatherApiRestClient: WeatherApiClient<WeatherApiResponseModel?>,
        coordinates: String) {
    val nextRequestInfo = weatherApiRequestsScheduler.getNextRequestInfo()
    System.out.println("sync service data next request in " + nextRequestInfo.requestSchedule)
    if (nextRequestInfo.requestSchedule == RequestSchedule.Now) {
        val weatherApiDataParser = WeatherApiDataParser()
        // A null response ends the call quietly: the key is not marked used, nothing is stored or
        // broadcast, and no later job is booked.
        val weatherApiResponseModel = weatherApiRestClient.getData(coordinates, nextRequestInfo.apiKey.key) ?: return
        nextRequestInfo.apiKey.useKey()

        val weatherData = weatherApiDataParser.parseData(weatherApiResponseModel)

        // Persisting comes before the broadcast, so the repository already holds the new data when
        // receivers are notified.
        weatherDataRepository.persistWithData(weatherData)

        sendLocalBroadcast(context)
        System.out.println("sync service data has been updated")
    } else if (nextRequestInfo.requestSchedule == RequestSchedule.NextMinute) {
        // The job is booked 60000 ms ahead; scheduleExactSync turns the absolute time back into a
        // delay.
        scheduleExactSync(Calendar.getInstance().timeInMillis + TimeUnit.MINUTES.toMillis(1))
    } else if (nextRequestInfo.requestSchedule == RequestSchedule.NextDay) {
        scheduleExactSync(Calendar.getInstance().timeInMillis + TimeUnit.DAYS.toMillis(1))
    } else {
        // Any other schedule value also waits one day.
        scheduleExactSync(Calendar.getInstance().timeInMillis + TimeUnit.DAYS.toMillis(1))
    }
}

//notifies local receivers that the sync has finished
private fun sendLocalBroadcast(context: Context) {
    val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    val intent = Intent(SyncSchedulerService.SYNC_FINISHED_INTENT_FILTER)
    localBroadcastManager.sendBroadcast(intent)
}

fun scheduleExactSync(startTime: Long) {
    // The delay is measured from a fresh clock reading, so it shrinks by the time that passed
    // since the caller computed startTime.
    JobRequest.Builder("one-time").
            setExact(startTime - Calendar.getInstance().timeInMillis).
            setRequiredNetworkType(JobRequest.NetworkType.ANY).
            build().schedule()
}

fun schedulePeriodicSync() {
    // This asks for a run every 15 minutes with a 5-minute flex window, only on a connected
    // network. setUpdateCurrent replaces an existing job with this tag instead of adding another.
    JobRequest.Builder("periodic").
            setPeriodic(
                    TimeUnit.MINUTES.toMillis(15),
                    TimeUnit.MINUTES.toMillis(5)).
            setUpdateCurrent(true).
            setRequiredNetworkType(JobRequest.NetworkType.CONNECTED).
            build().
            schedule()
}
