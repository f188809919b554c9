/*
 * Holds the user's work start and end times and ride duration in mutable fields, and saves and
 * loads them through a DataStorageContract under fixed string keys. Callers either set the fields
 * or call restoreState, then storeData writes all five values. getSettings copies the current
 * values into an immutable UserSettings.
 */
package com.prisaren.greentowork.storage

class TimeSettingsDataRepository (
    val dataStorage: DataStorageContract,
) {
    /**
     * Every field starts at 0 until restoreState or a caller replaces it.
     */
    var workStartHour: Int = 0
    var workStartMinute: Int = 0
    var workEndHour: Int = 0
    var workEndMinute: Int = 0
    var rideDurationInMinutes: Int = 0

    private val workStartHourKey = "user_work_time_from_hour"
    private val workStartMinuteKey = "user_work_time_from_minute"
    private val workEndHourKey = "user_work_time_to_hour"
    private val workEndMinuteKey = "user_work_time_to_minute"
    private val userRideDurationKey = "user_ride_duration"

    suspend fun storeData() {
        dataStorage.storeValue(workStartHourKey, workStartHour)
        dataStorage.storeValue(workStartMinuteKey, workStartMinute)
        dataStorage.storeValue(workEndHourKey, workEndHour)
        dataStorage.storeValue(workEndMinuteKey, workEndMinute)
        dataStorage.storeValue(userRideDurationKey,rideDurationInMinutes)
    }

    suspend fun restoreState() {
        // The second arguments are the fallbacks, giving 8:00 to 17:00 and a 10-minute ride.
        workStartHour = dataStorage.getIntValue(workStartHourKey, 8)
        workStartMinute = dataStorage.getIntValue(workStartMinuteKey, 0)
        workEndHour = dataStorage.getIntValue(workEndHourKey, 17)
        workEndMinute =dataStorage.getIntValue(workEndMinuteKey, 0)
        rideDurationInMinutes = dataStorage.getIntValue(userRideDurationKey, 10)
    }

    /**
     * Returns true unless some field is negative, so the initial zeros pass.
     */
    fun allDataSet(): Boolean {
        return workStartHour > -1 &&
                workStartMinute > -1 &&
                rideDurationInMinutes > -1 &&
                workEndHour > -1 &&
                workEndMinute > -1
    }

    fun getSettings (): UserSettings {
        return UserSettings(workStartHour, workStartMinute, workEndHour, workEndMinute, rideDurationInMinutes)
    }
}
