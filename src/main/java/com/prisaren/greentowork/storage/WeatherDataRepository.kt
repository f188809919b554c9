/*
 * Keeps weather data as a single JSON string under a fixed key in the given storage, with Moshi
 * converting in both directions. Call retrieveSelf before the today and tomorrow queries, because
 * they filter the in-memory weatherData, which starts as an empty list.
 */
package com.prisaren.greentowork.storage

import com.prisaren.greentowork.models.HourlyData
import com.prisaren.greentowork.models.WeatherData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.Calendar
import java.util.concurrent.TimeUnit

class WeatherDataRepository(val dbStorage: DataStorageContract) {

  private val moshi = Moshi.Builder().build()
  private val jsonAdapter: JsonAdapter<WeatherData> = moshi.adapter(WeatherData::class.java)

  var weatherData = WeatherData(emptyList())
  /**
   * 24 * 4 = 96, passed to getDiff when the copy to store is built from new data.
   */
  var hourlyHistorySize = 24 * 4

  /**
   * Stores the diff of the in-memory data against the new data, and leaves the in-memory
   * weatherData field as it was.
   */
  suspend fun persistWithData(newWeatherData: WeatherData) {
    persist(weatherData.getDiff(newWeatherData, hourlyHistorySize))
  }

  private suspend fun persist(newWeatherData: WeatherData) {
    val json = jsonAdapter.toJson(newWeatherData)

    dbStorage.storeValue(WEATHER_DATA_STORAGE_KEY, json)
  }

  fun getTodayHourlyData(): List<HourlyData> {
    val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    return weatherData.hourlyConditions.filter { it.dayOfTheMonth == today }
  }

  fun missingTomorrowHourlyData(): Boolean { // If the list is empty, then we are missing weather data for tomorrow
    return getTomorrowHourlyData().isEmpty()
  }

  fun missingTodayHourlyData(): Boolean {
    return getTodayHourlyData().isEmpty()
  }

  fun getTomorrowHourlyData(): List<HourlyData> {
    // Calendar.add carries over into the next month, so on January 31 this yields day 1.
    val tomorrow = Calendar.getInstance()
    tomorrow.add(Calendar.DAY_OF_MONTH, 1)
    val tomorrowDayOfMonth = tomorrow.get(Calendar.DAY_OF_MONTH)

    return weatherData.hourlyConditions.filter {
      it.dayOfTheMonth == tomorrowDayOfMonth
    }
  }

  suspend fun retrieveSelf() {
    weatherData = retrieve()
  }

  /**
   * An empty string means nothing has been stored yet, and a null parse result also falls back to
   * an empty list.
   */
  suspend fun retrieve(): WeatherData {
    val weatherDataStr = dbStorage.getStringValue(WEATHER_DATA_STORAGE_KEY, "")

    return if (weatherDataStr.isNotEmpty()) {
      jsonAdapter.fromJson(weatherDataStr) ?: WeatherData(emptyList())
    } else {
      WeatherData(emptyList())
    }
  }

  companion object {
    const val WEATHER_DATA_UPDATE_TIME_MILLIS = "weatherDataUpdateTime"
    const val WEATHER_DATA_STORAGE_KEY = "weatherData"

    val WEATHER_DATA_UPDATE_FREQUENCY_MILLIS = TimeUnit.HOURS.toMillis(4)
  }
}
