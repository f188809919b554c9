/*
 * Tracks rate-limit state for one weather API key. loadSelf copies the last-use time, the
 * per-minute and per-day limits and the usage counts from the real-time key storage into fields,
 * and the availability checks compare those fields in memory. useKey writes a request to storage
 * only, so the fields stay stale until loadSelf runs again.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.storage.DataStorageContract
import com.prisaren.greentowork.storage.WeatherApiKeysRealTimeStorage
import com.prisaren.greentowork.storage.WeatherDataRepository
import java.util.Date
import java.util.concurrent.TimeUnit

class ApiKey (
        val key : String,
        private val storageContract: DataStorageContract,
        private val weatherApiKeysRealTimeStorage: WeatherApiKeysRealTimeStorage){
    var lastRequestDateTime = Date(0)
    var requestLimitPerMinute : Long = -1
    var requestLimitPerDay : Long = -1

    /**
     * Before loadSelf, the daily count and limit are both -1, so didReachDailyLimit is true and
     * the key reads as unavailable.
     */
    var requestCountPerMinute : Long = -1
    var requestCountPerDay : Long = -1

    fun isAvailable() : Boolean = !isUnAvailable()

    fun isUnAvailable() : Boolean = didReachDailyLimit() || didReachMinuteLimit()

    suspend fun loadSelf(){
        lastRequestDateTime = Date(weatherApiKeysRealTimeStorage.getLastUsedTime(key))
        requestLimitPerMinute = weatherApiKeysRealTimeStorage.getMinuteLimit(key, 10)
        requestLimitPerDay = weatherApiKeysRealTimeStorage.getDailyLimit(key, 500)
        requestCountPerMinute = weatherApiKeysRealTimeStorage.getMinuteUsage(key, 0)
        requestCountPerDay = weatherApiKeysRealTimeStorage.getDailyUsage(key, 0)
    }

    /**
     * The daily limit is checked first, so a key at both limits yields NextDay.
     */
    fun nextAvailableTime() : RequestSchedule = when {
        didReachDailyLimit() -> RequestSchedule.NextDay
        didReachMinuteLimit() -> RequestSchedule.NextMinute
        else -> RequestSchedule.Now
    }

    fun availableNextMinute() : Boolean = didReachMinuteLimit() && !didReachDailyLimit()

    /**
     * Also resets the in-memory minute count to 0 once a whole minute has passed; for example, 90
     * s since last use gives toMinutes 1.
     */
    fun didReachMinuteLimit() : Boolean {
        if(minutePassed()){
            requestCountPerMinute = 0
        }

        return requestCountPerMinute == requestLimitPerMinute
    }

    private fun minutePassed() = TimeUnit.MILLISECONDS.toMinutes(Date().time - lastRequestDateTime.time) >= 1

    fun didReachDailyLimit() : Boolean = requestCountPerDay == requestLimitPerDay

    suspend fun useKey() {
        storageContract.storeValue(WeatherDataRepository.WEATHER_DATA_UPDATE_TIME_MILLIS, Date().time)
        weatherApiKeysRealTimeStorage.setLastToNow(key)
        weatherApiKeysRealTimeStorage.incrementMinuteUsage(key)
        weatherApiKeysRealTimeStorage.incrementDailyUsage(key)
    }
}
