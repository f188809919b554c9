/*
 * Wraps one temperature reading whose metric value is kept as a nullable string.
 */
package com.prisaren.greentowork.models

data class WeatherApiTemperatureModel(val metric: String?)
