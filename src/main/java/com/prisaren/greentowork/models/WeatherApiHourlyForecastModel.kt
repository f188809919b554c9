/*
 * One hourly forecast entry; every field is nullable, and pop and condition are plain strings.
 */
package com.prisaren.greentowork.models

data class WeatherApiHourlyForecastModel(val FCTTIME: WeatherApiDateModel?,
                                         val condition: String?,
                                         val pop: String?,
                                         val temp: WeatherApiTemperatureModel?)
