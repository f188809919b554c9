/*
 * Suspending source of weather data for a given set of coordinates and an API key.
 */
package com.prisaren.greentowork.api

interface WeatherApiClient<out T> {
    suspend fun getData(coordinates: String, apiKey: String): T
}
