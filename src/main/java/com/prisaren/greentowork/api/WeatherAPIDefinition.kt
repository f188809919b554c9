/*
 * Retrofit definition of the ten-day hourly forecast request, with the API key and coordinates
 * filled in as URL path segments.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.models.WeatherApiResponseModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface WeatherAPIDefinition {
    @GET("{apikey}/hourly10day/q/{coordinates}.json")
    fun getHourlyDataForDate(@Path("apikey") apiKey: String, @Path("coordinates") coordinates: String): Call<WeatherApiResponseModel>
}
