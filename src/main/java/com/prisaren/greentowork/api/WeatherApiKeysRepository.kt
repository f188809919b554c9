/*
 * Supplies the fixed list of weather API keys to choose from.
 */
package com.prisaren.greentowork.api

class WeatherApiKeysRepository {
    fun getKeysList() = arrayOf("YOUR_WEATHER_API_KEY_1", "YOUR_WEATHER_API_KEY_2")
}
