/*
 * Returns a fixed weather response and ignores the coordinates and API key: one sunny hourly
 * forecast with rain chance and temperature "10". Its first date field is today's day of month, so
 * today-based filtering keeps the entry.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.models.WeatherApiDateModel
import com.prisaren.greentowork.models.WeatherApiHourlyForecastModel
import com.prisaren.greentowork.models.WeatherApiResponseModel
import com.prisaren.greentowork.models.WeatherApiTemperatureModel
import java.util.Calendar

class TmpWeatherClient: WeatherApiClient<WeatherApiResponseModel> {
    override suspend fun getData(coordinates: String, apiKey: String): WeatherApiResponseModel {
        val date = WeatherApiDateModel(Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString(), "10")
        return WeatherApiResponseModel(
            hourly_forecast = listOf(WeatherApiHourlyForecastModel(
                FCTTIME = date,
                condition = "Sunny",
                pop = "10",
                temp = WeatherApiTemperatureModel(
                    "10"
                )
            )))
    }
}
