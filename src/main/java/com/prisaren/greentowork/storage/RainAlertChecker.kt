/*
 * Decides whether rain is forecast around the start and end of a planned trip. getRainAlertInfo
 * builds two time windows from RainAlertSettings, keeps the hourly forecast entries whose one-hour
 * span overlaps either window, and reads rain from the first and last entries it kept.
 */
package com.prisaren.greentowork.storage

import com.prisaren.greentowork.models.WeatherData
import java.util.Calendar

//Provides data about projected rain during planned trips.
object RainAlertChecker {

    /**
     * Zeroes minutes and milliseconds but keeps the current date and seconds; callers then set the
     * hour and day.
     */
    fun getCurrentCalendar(): Calendar = Calendar.getInstance().apply {
        set(Calendar.MILLISECOND, 0)
        set(Calendar.MINUTE, 0)
    }

    fun getRainAlertInfo(rainAlertSettings: RainAlertSettings, weatherData: WeatherData): RainAlertInfo {
        // The start window is centred on startHour, e.g. startHour 8 with duration 30 gives 7:30
        // to 8:30 on dayOfTheMonth.
        val startHourRangeStart = getCurrentCalendar().apply {
            set(Calendar.HOUR_OF_DAY, rainAlertSettings.startHour)
            set(Calendar.DAY_OF_MONTH, rainAlertSettings.dayOfTheMonth)
            add(Calendar.MINUTE, rainAlertSettings.duration * -1)
        }
        val startHourRangeEnd = getCurrentCalendar().apply {
            set(Calendar.HOUR_OF_DAY, rainAlertSettings.startHour)
            set(Calendar.DAY_OF_MONTH, rainAlertSettings.dayOfTheMonth)
            add(Calendar.MINUTE, rainAlertSettings.duration)
        }
        val startHourRange = DateRange(startHourRangeStart, startHourRangeEnd)

        // The end window only reaches forward, e.g. endHour 17 with duration 30 gives 17:00 to
        // 17:30.
        val endHourRangeStart = getCurrentCalendar().apply {
            set(Calendar.HOUR_OF_DAY, rainAlertSettings.endHour)
            set(Calendar.DAY_OF_MONTH, rainAlertSettings.dayOfTheMonth)
        }
        val endHourRangeEnd = getCurrentCalendar().apply {
            set(Calendar.HOUR_OF_DAY, rainAlertSettings.endHour)
            set(Calendar.DAY_OF_MONTH, rainAlertSettings.dayOfTheMonth)
            add(Calendar.MINUTE, rainAlertSettings.duration)
        }
        val endHourRange = DateRange(endHourRangeStart, endHourRangeEnd)

        // Reused for every entry: each pass sets the entry's hour and day, then copies it and adds
        // an hour, so hour 7 spans 7:00 to 8:00.
        val dateRangeStart = getCurrentCalendar()
        val dateRangeEnd = getCurrentCalendar()

        val hoursOfInterest = weatherData.hourlyConditions.filter {
            dateRangeStart.set(Calendar.HOUR_OF_DAY, it.hour)
            dateRangeStart.set(Calendar.DAY_OF_MONTH, it.dayOfTheMonth)
            dateRangeEnd.time = dateRangeStart.time
            dateRangeEnd.add(Calendar.HOUR, 1)

            val dateRange = DateRange(dateRangeStart, dateRangeEnd)

            return@filter dateRange.doesOverlap(startHourRange) || dateRange.doesOverlap(endHourRange)
        }

        if(hoursOfInterest.isEmpty()) {
            return RainAlertInfo(false, false, 0, 0)
        }

        // The first kept entry stands for the trip out and the last for the trip back, so a single
        // match fills both; the condition counts as rain if it contains "rain" in any case.
        return RainAlertInfo(
            hoursOfInterest.first().condition.toLowerCase().contains("rain"),
            hoursOfInterest.last().condition.toLowerCase().contains("rain"),
            hoursOfInterest.first().chanceOfRain,
            hoursOfInterest.last().chanceOfRain)
    }
}
