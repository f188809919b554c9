/*
 * Holds a list of hourly conditions and merges a newer list into it, keeping only a bounded recent
 * history.
 */
package com.prisaren.greentowork.models

data class WeatherData(val hourlyConditions: List<HourlyData>) {

    fun getDiff(newWeatherData: WeatherData, hourlyHistorySize: Int): WeatherData {
        if (newWeatherData.hourlyConditions.isEmpty()) return WeatherData(hourlyConditions)

        // Old entries are kept up to the first one equal to the new list's head. For example, old
        // [a,b,c], new [b,d] and size 2 give index 1, then [a,b,d], which is trimmed to [b,d].
        val index = hourlyConditions.indexOf(newWeatherData.hourlyConditions[0])
        val endIndex = if (index != -1) index else hourlyConditions.size
        val newList = hourlyConditions.subList(0, endIndex).toMutableList()
        newList.addAll(newWeatherData.hourlyConditions)

        val finalList: List<HourlyData>

        if (newList.size > hourlyHistorySize) {
            finalList = newList.subList(newList.size - hourlyHistorySize, newList.size)
        } else {
            finalList = newList
        }

        return WeatherData(finalList)
    }
}
