/*
 * Plain JVM tests, with no Android host, of the rules behind the screens. They cover which
 * forecast hours a rain alert takes and the overlap of DateRange. They also cover merging a new
 * forecast into stored history and the per-key minute and daily request limits. The scheduler's
 * choice among keys, parsing of API responses, and the settings repositories' keys and defaults
 * are tested too. MapStorage and KeyUsage stand in for persisted storage, so each test sets counts
 * directly and reads back what the code wrote.
 */
package com.prisaren.greentowork

import com.prisaren.greentowork.api.ApiKey
import com.prisaren.greentowork.api.RequestSchedule
import com.prisaren.greentowork.api.WeatherApiDataParser
import com.prisaren.greentowork.api.WeatherApiRequestsScheduler
import com.prisaren.greentowork.models.HourlyData
import com.prisaren.greentowork.models.WeatherApiDateModel
import com.prisaren.greentowork.models.WeatherApiHourlyForecastModel
import com.prisaren.greentowork.models.WeatherApiResponseModel
import com.prisaren.greentowork.models.WeatherApiTemperatureModel
import com.prisaren.greentowork.models.WeatherData
import com.prisaren.greentowork.storage.DataStorageContract
import com.prisaren.greentowork.storage.DateRange
import com.prisaren.greentowork.storage.LocationSettingsDataRepository
import com.prisaren.greentowork.storage.RainAlertChecker
import com.prisaren.greentowork.storage.RainAlertInfo
import com.prisaren.greentowork.storage.RainAlertSettings
import com.prisaren.greentowork.storage.TimeSettingsDataRepository
import com.prisaren.greentowork.storage.WeatherApiKeysRealTimeStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.Date

/** In-memory storage for the rules that take a DataStorageContract. */
class MapStorage : DataStorageContract {
    /**
     * Values of every type share one map. A missing key gives the caller's default, while a getter
     * reading a key that holds another type throws ClassCastException.
     */
    val values = HashMap<String, Any>()
    override suspend fun storeValue(key: String, value: Boolean) { values[key] = value }
    override suspend fun storeValue(key: String, value: Int) { values[key] = value }
    override suspend fun storeValue(key: String, value: String) { values[key] = value }
    override suspend fun storeValue(key: String, value: Long) { values[key] = value }
    override suspend fun storeValue(key: String, value: Double) { values[key] = value }
    override suspend fun getBooleanValue(key: String, defaultValue: Boolean) = values[key] as Boolean? ?: defaultValue
    override suspend fun getIntValue(key: String, defaultValue: Int) = values[key] as Int? ?: defaultValue
    override suspend fun getStringValue(key: String, defaultValue: String) = values[key] as String? ?: defaultValue
    override suspend fun getLongValue(key: String, defaultValue: Long) = values[key] as Long? ?: defaultValue
    override suspend fun getDoubleValue(key: String, defaultValue: Double) = values[key] as Double? ?: defaultValue
}

/** Key usage for one key: limits 10 a minute and 500 a day unless set. */
class KeyUsage(var minute: Long = 0, var day: Long = 0, var last: Long = 0) : WeatherApiKeysRealTimeStorage {
    /**
     * Ignores the key, so one instance serves every key it is asked about. The limits return the
     * caller's default, which the tests treat as 10 a minute and 500 a day.
     */
    override suspend fun getMinuteUsage(key: String, defaultValue: Long) = minute
    override suspend fun getMinuteLimit(key: String, defaultValue: Long) = defaultValue
    override suspend fun getDailyUsage(key: String, defaultValue: Long) = day
    override suspend fun getDailyLimit(key: String, defaultValue: Long) = defaultValue
    override suspend fun incrementMinuteUsage(key: String) { minute++ }
    override suspend fun incrementDailyUsage(key: String) { day++ }
    /**
     * Uses the real clock, so minute-window checks compare against the time the test actually
     * runs.
     */
    override suspend fun setLastToNow(key: String) { last = Date().time }
    override suspend fun getLastUsedTime(key: String) = last
}

class RulesTest {
    /**
     * Day-of-month numbers as HourlyData holds them; tomorrow is 1 when today is the month's last
     * day.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    private val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_MONTH)

    /**
     * Only hour and minute are set; every other field is as RainAlertChecker.getCurrentCalendar
     * returns it, so ranges built from it share today's date.
     */
    private fun at(hour: Int, minute: Int = 0) = RainAlertChecker.getCurrentCalendar().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }

    @Test
    fun rainAlertTakesTheFirstAndLastHoursAroundTheTrips() {
        // Each chance is twice its hour, so the expected chances name the hours picked. To work
        // gets 14 from hour 7, the first hour in its range, not 16 from hour 8. From work gets 34
        // from hour 17, the last in its range, not 32 from hour 16. Both alerts are raised, so
        // "Light Rain" and "HEAVY RAIN" count as rain.
        val hours = listOf(6 to "Rain", 7 to "Light Rain", 8 to "Clear", 9 to "Rain", 15 to "Rain", 16 to "Cloudy", 17 to "HEAVY RAIN", 18 to "Rain")
                .map { (hour, condition) -> HourlyData(condition, hour, today, hour * 2, 10) }
        // start range 7:30-8:30 meets hours 7 and 8; end range 17:00-17:30 meets hours 16 and 17
        val info = RainAlertChecker.getRainAlertInfo(RainAlertSettings(8, today, 30, 17), WeatherData(hours))
        assertEquals(RainAlertInfo(true, true, 14, 34), info)

        // The same hours dated tomorrow match neither range, which gives no alerts and zero
        // chances.
        val otherDay = hours.map { it.copy(dayOfTheMonth = tomorrow) }
        assertEquals(RainAlertInfo(false, false, 0, 0),
                RainAlertChecker.getRainAlertInfo(RainAlertSettings(8, today, 30, 17), WeatherData(otherDay)))

        // an hour at 23:00 on the month's last day ends in the next month; the hours after it keep their own month
        val lastDay = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
        // The expected result shows the 99% Rain hour at 3, listed after the month-end hour,
        // counted in neither trip and raising no alert.
        val acrossMonthEnd = listOf(HourlyData("Clear", 8, today, 5, 10), HourlyData("Clear", 23, lastDay, 0, 10), HourlyData("Rain", 3, today, 99, 10))
        assertEquals(RainAlertInfo(false, false, 5, 5),
                RainAlertChecker.getRainAlertInfo(RainAlertSettings(8, today, 30, 17), WeatherData(acrossMonthEnd)))
    }

    @Test
    fun dateRangesNeedStartBeforeEndAndOverlapAtTheirEdges() {
        // Equal start and end throw as well, so a range must have a positive length.
        assertTrue(runCatching { DateRange(at(8), at(8)) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { DateRange(at(9), at(8)) }.exceptionOrNull() is IllegalArgumentException)

        val range = DateRange(at(7), at(8))
        // Touching edges count as overlap: 7:00-8:00 and 8:00-9:00 share 8:00, and 6:00-7:00
        // shares 7:00.
        assertTrue(range.doesOverlap(DateRange(at(8), at(9))))
        assertTrue(range.doesOverlap(DateRange(at(6), at(7))))
        assertTrue(range.doesOverlap(DateRange(at(7, 15), at(7, 45))))
        // A one-minute gap on either side, 8:01 after the end or 6:59 before the start, is not an
        // overlap.
        assertFalse(range.doesOverlap(DateRange(at(8, 1), at(9))))
        assertFalse(range.doesOverlap(DateRange(at(5), at(6, 59))))
    }

    @Test
    fun newForecastReplacesHistoryFromItsFirstHourAndKeepsTheNewest() {
        // Hours differ only by hour and chance, so the merge result can be read as hour-to-chance
        // pairs.
        fun h(hour: Int, chance: Int) = HourlyData("Rain", hour, today, chance, 10)
        val history = WeatherData(listOf(h(1, 10), h(2, 20), h(3, 30)))

        // The new data starts at hour 2, so history from hour 2 on is replaced. Hour 1 is kept,
        // hour 3 is dropped and hour 2 takes the new 25.
        val merged = history.getDiff(WeatherData(listOf(h(2, 25), h(4, 45))), 10)
        assertEquals(listOf(1 to 10, 2 to 25, 4 to 45), merged.hourlyConditions.map { it.hour to it.chanceOfRain })
        // History hours 1 to 3 all come before the new first hour, giving 1, 2, 3, 4, 5. The limit
        // of 2 keeps only the newest two, 4 and 5.
        assertEquals(listOf(4, 5), history.getDiff(WeatherData(listOf(h(4, 0), h(5, 0))), 2).hourlyConditions.map { it.hour })
        // An empty new forecast leaves the history as it was.
        assertEquals(history.hourlyConditions, history.getDiff(WeatherData(emptyList()), 10).hourlyConditions)
    }

    /**
     * loadSelf reads the usage counts into the key before any availability question is asked.
     */
    private fun key(usage: KeyUsage) = ApiKey("key", MapStorage(), usage).apply { runBlocking { loadSelf() } }

    @Test
    fun apiKeyIsHeldByItsMinuteAndDailyLimits() {
        val now = Date().time
        // One below each limit, 9 of 10 and 499 of 500, still allows a request now.
        assertEquals(RequestSchedule.Now, key(KeyUsage(minute = 9, day = 499, last = now)).nextAvailableTime())
        val minuteFull = key(KeyUsage(minute = 10, last = now))
        // A full minute used just now waits for the next minute. The day still has room, so the
        // key is available then.
        assertEquals(RequestSchedule.NextMinute, minuteFull.nextAvailableTime())
        assertTrue(minuteFull.availableNextMinute())
        // 61 seconds after the last use, the full minute count no longer blocks a request.
        assertEquals(RequestSchedule.Now, key(KeyUsage(minute = 10, last = now - 61_000)).nextAvailableTime())
        val dayFull = key(KeyUsage(minute = 10, day = 500, last = now))
        // A full day outranks the full minute, and the key is not available next minute either.
        assertEquals(RequestSchedule.NextDay, dayFull.nextAvailableTime())
        assertFalse(dayFull.availableNextMinute())
    }

    @Test
    fun usingAKeyCountsItAndMarksTheUpdateTime() {
        val usage = KeyUsage(minute = 3, day = 7)
        val storage = MapStorage()
        // useKey is given a fresh MapStorage so the test can check which keys it writes.
        runBlocking { ApiKey("key", storage, usage).useKey() }
        // Both counters went up by one from the counts the test set, 3 and 7.
        assertEquals(4L to 8L, usage.minute to usage.day)
        assertTrue(usage.last > 0)
        // Using a key also records the weather update time in the DataStorageContract.
        assertTrue(storage.values["weatherDataUpdateTime"] as Long > 0)
    }

    @Test
    fun schedulerPrefersAKeyUsableNowThenNextMinuteThenNextDay() {
        val now = Date().time
        // Keys are named k0, k1 and so on by position. Limits and increments go to usages[0],
        // while usage counts and last-use time are looked up per key.
        fun next(vararg usages: KeyUsage): Pair<String, RequestSchedule> {
            val byKey = usages.withIndex().associate { "k${it.index}" to it.value }
            val storage = object : WeatherApiKeysRealTimeStorage by usages[0] {
                override suspend fun getMinuteUsage(key: String, defaultValue: Long) = byKey.getValue(key).minute
                override suspend fun getDailyUsage(key: String, defaultValue: Long) = byKey.getValue(key).day
                override suspend fun getLastUsedTime(key: String) = byKey.getValue(key).last
            }
            val info = runBlocking { WeatherApiRequestsScheduler(byKey.keys.toTypedArray(), MapStorage(), storage).getNextRequestInfo() }
            return info.apiKey.key to info.requestSchedule
        }
        val dayFull = KeyUsage(day = 500, last = now)
        val minuteFull = KeyUsage(minute = 10, last = now)
        // A fresh key is chosen for now even when it is listed last, ahead of keys that are full
        // for the day or the minute.
        assertEquals("k2" to RequestSchedule.Now, next(dayFull, minuteFull, KeyUsage()))
        // With no key usable now, the minute-full k1 wins over the day-full k0.
        assertEquals("k1" to RequestSchedule.NextMinute, next(dayFull, minuteFull))
        // When every key is full for the day, the first key is returned with NextDay.
        assertEquals("k0" to RequestSchedule.NextDay, next(dayFull, dayFull))
    }

    @Test
    fun parserKeepsTodayAndTomorrowAndFillsMissingFields() {
        // The day is formatted as two digits; null fields let the test check how the parser fills
        // gaps.
        fun entry(day: Int?, hour: String?, condition: String?, pop: String?, metric: String?) =
                WeatherApiHourlyForecastModel(WeatherApiDateModel(day?.let { String.format("%02d", it) }, hour), condition, pop,
                        WeatherApiTemperatureModel(metric))
        val dayAfter = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }.get(Calendar.DAY_OF_MONTH)
        // Four entries: today, tomorrow with every field null but the day, the day after, and an
        // entry with no day at all.
        val response = WeatherApiResponseModel(listOf(entry(today, "8", "Rain", "60", "12"), entry(tomorrow, null, null, null, null),
                entry(dayAfter, "8", "Rain", "90", "5"), entry(null, "9", "Rain", "90", "5")))

        // Only today's and tomorrow's entries remain. The empty tomorrow entry is filled with an
        // empty condition and zeros, while the day-after entry and the dateless entry are dropped.
        assertEquals(listOf(HourlyData("Rain", 8, today, 60, 12), HourlyData("", 0, tomorrow, 0, 0)).map { it.toString() },
                WeatherApiDataParser().parseData(response).hourlyConditions.map { it.toString() })
        // A null response yields an empty list.
        assertTrue(WeatherApiDataParser().parseData(null).hourlyConditions.isEmpty())
    }

    @Test
    fun settingsRepositoriesStoreUnderTheirKeysAndRestoreDefaults() {
        // Both repositories share one storage so the final map shows every key they write
        // together.
        val storage = MapStorage()
        val time = TimeSettingsDataRepository(storage)
        val location = LocationSettingsDataRepository(storage)
        runBlocking { time.restoreState(); location.restoreState() }
        // Defaults with nothing stored: work from 8:00 to 17:00 and a 10-minute ride.
        assertEquals(listOf(8, 0, 17, 0, 10), with(time) { listOf(workStartHour, workStartMinute, workEndHour, workEndMinute, rideDurationInMinutes) })
        // Coordinates come out as "latitude,longitude", here both 0.0 before anything is stored.
        assertEquals("0.0,0.0", location.getCoordinatesForRestClient())
        assertEquals("", location.userCityName)

        time.workStartHour = 7
        time.workEndMinute = 45
        runBlocking { time.storeData(); location.storeState(43.85, 18.41); location.storeState("Sarajevo") }
        // storeData writes all five time fields, including the unchanged ones. Coordinates are
        // stored as doubles and the city as a string.
        assertEquals(mapOf("user_work_time_from_hour" to 7, "user_work_time_from_minute" to 0, "user_work_time_to_hour" to 17,
                "user_work_time_to_minute" to 45, "user_ride_duration" to 10, "user_latitude" to 43.85, "user_longitude" to 18.41,
                "user_city" to "Sarajevo"), storage.values)
        val restored = LocationSettingsDataRepository(storage)
        runBlocking { restored.restoreState() }
        assertEquals("43.85,18.41", restored.getCoordinatesForRestClient())
    }
}
