/*
 * Fetches hourly weather data through a Retrofit client built from WeatherAPIDefinition with a
 * Moshi JSON converter, and returns the parsed body or null.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.models.WeatherApiResponseModel
import java.io.IOException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class RetrofitWeatherClientWrapper : WeatherApiClient<WeatherApiResponseModel?> {
    /**
     * The weather.api.url system property, when set, overrides the default base URL.
     */
    private val baseApiUrl = System.getProperty("weather.api.url") ?: "https://api.wunderground.com/api/"

    private val retrofitClient: Retrofit = Retrofit.Builder()
            .baseUrl(baseApiUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()

    private val weatherAPIDefinition = retrofitClient.create(WeatherAPIDefinition::class.java)

    override suspend fun getData(coordinates: String, apiKey: String): WeatherApiResponseModel? {
        return try {
            // execute() runs synchronously on the calling thread; body() is null for an
            // unsuccessful HTTP response, and an IOException also gives null.
            weatherAPIDefinition.getHourlyDataForDate(apiKey, coordinates).execute().body()
        } catch (networkException: IOException){
            null
        }
    }
}
