/*
 * Top-level response wrapper holding a nullable list of hourly forecast entries.
 */
package com.prisaren.greentowork.models

data class WeatherApiResponseModel(val hourly_forecast: List<WeatherApiHourlyForecastModel>?)
