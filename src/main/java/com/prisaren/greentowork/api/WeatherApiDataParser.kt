/*
 * Turns an optional API response into WeatherData, keeping only hourly forecasts whose day of
 * month matches today or tomorrow. Missing fields become an empty string or zero, and a null
 * response gives an empty list.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.models.HourlyData
import com.prisaren.greentowork.models.WeatherApiResponseModel
import com.prisaren.greentowork.models.WeatherData
import java.util.Calendar

class WeatherApiDataParser {
    /**
     * Both dates are fixed when the parser is built, so a parser kept past midnight still compares
     * against the old day.
     */
    private val today = Calendar.getInstance()
    /**
     * Calendar.add rolls over the month, so on 31 January tomorrow's day is 1. Only the day of
     * month is compared, never the month.
     */
    private val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }

    fun parseData(data: WeatherApiResponseModel?): WeatherData {
        val forecasts = data?.hourly_forecast
        // Keep only forecasts for today and tomorrow
        val todayAndTomorrowForecasts = forecasts?.filter { (it.FCTTIME?.mday_padded?.toInt() == (today.get(Calendar.DAY_OF_MONTH)) || it.FCTTIME?.mday_padded?.toInt() == tomorrow.get(Calendar.DAY_OF_MONTH)) }
        // Only null fields get defaults; toInt throws NumberFormatException on a non-numeric
        // string.
        val hourlyData = todayAndTomorrowForecasts?.map { apiModel -> HourlyData(
            condition = apiModel.condition ?: "",
            hour = apiModel.FCTTIME?.hour?.toInt() ?: 0,
            dayOfTheMonth = apiModel.FCTTIME?.mday_padded?.toInt() ?: 0,
            chanceOfRain =  apiModel.pop?.toInt() ?: 0,
            temperature = apiModel.temp?.metric?.toInt() ?: 0
        ) }
        return WeatherData(hourlyData ?: listOf())
    }
}
