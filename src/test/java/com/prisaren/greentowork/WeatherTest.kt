/*
 * End-to-end weather tests against the local forecast server and the Firebase database that holds
 * each key's counters. They cover syncing through SyncSchedulerService, JobManager scheduling, the
 * overview list and details screens, the single trip tab and the bottom bar pager. They also cover
 * the rain alert alarms and their notifications. Before each test both keys' counters are reset to
 * zero and pending jobs are cancelled. A city is stored and first setup is marked done, so
 * MainActivity opens straight to its content. A test writes forecast lines before triggering a
 * sync, and reads stored hours and key counters afterwards.
 */
package com.prisaren.greentowork

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.prisaren.greentowork.api.SyncSchedulerService
import com.prisaren.greentowork.api.scheduleExactSync
import com.prisaren.greentowork.storage.UserSettings
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.NotificationsPublisher
import com.prisaren.greentowork.ui.NotificationsScheduler
import com.prisaren.greentowork.ui.activities.MainActivity
import com.prisaren.greentowork.ui.activities.WeatherDetails
import com.prisaren.greentowork.ui.activities.WeatherDetailsActivity
import com.prisaren.greentowork.ui.custom.ViewPagerNoSwipe
import com.prisaren.greentowork.ui.fragments.FragmentSingleTrip
import com.prisaren.greentowork.ui.fragments.WeatherOverviewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class WeatherTest : AppTest() {
    private val keys = FirebaseDatabase.getInstance().reference.child("keys")

    /**
     * Overwrites one counter field in a transaction and returns at once, without waiting for
     * onComplete.
     */
    private fun setKey(key: String, field: String, value: Long) = keys.child(key).child(field).runTransaction(object : Transaction.Handler {
        override fun doTransaction(currentData: MutableData): Transaction.Result {
            currentData.value = value
            return Transaction.success(currentData)
        }

        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
    })

    /**
     * Returns what the single-value listener stored by the time the call returns, or null if it
     * has not been called yet.
     */
    private fun readKey(key: String, field: String): Any? {
        var value: Any? = null
        keys.child(key).child(field).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        return value
    }

    @Before
    fun freshKeysAndSetup() {
        // Resets the minute count, daily count and last-use time of both keys.
        listOf("YOUR_WEATHER_API_KEY_1", "YOUR_WEATHER_API_KEY_2").forEach { key ->
            listOf("minuteUsage", "dailyUsage", "lastTimeUsed").forEach { setKey(key, it, 0) }
        }
        // Clears job requests left by earlier tests, so one-time job lookups below find only this
        // test's.
        JobManager.instance().cancelAll()
        storeLocation("Sarajevo")
        prefs.edit().putBoolean(AppClass.APP_FIRST_SETUP_RUN_KEY, true).commit()
    }

    /**
     * Reads back what the sync or storeWeather stored, as hourly conditions.
     */
    private fun stored() = runBlocking { app.weatherDataRepository.retrieve() }.hourlyConditions

    private fun recycler(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Gives one overview row's day label and its to-work and from-work texts.
     */
    private fun row(main: MainActivity, position: Int): List<String> {
        val view = recycler(main).findViewHolderForAdapterPosition(position)!!.itemView
        return listOf(R.id.weatherOverviewDayTextView, R.id.weatherOverviewPrecipitationToWorkTextView,
                R.id.weatherOverviewPrecipitationFromWorkTextView).map { view.findViewById<TextView>(it).text.toString() }
    }

    private fun openHome(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { recycler(main).adapter != null }
        // Measuring and laying out the list makes RecyclerView bind its rows. Without it
        // findViewHolderForAdapterPosition returns null.
        recycler(main).run { measure(0, 0); layout(0, 0, 1080, 1920) }
        return main
    }

    @Test
    fun comingToTheForegroundSyncsTodayAndTomorrowAndCountsTheKey() {
        // Lines follow the order day offset, hour, condition, chance and temperature. The line for
        // day offset 2 is not stored, which is why four chances are expected below.
        forecast.writeText("0,8,Rain,60,12\n0,17,Clear,30,18\n1,8,Snow,20,2\n1,17,Rain,70,4\n2,8,Rain,90,5\n")
        var finished = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { finished = true }
        }, IntentFilter(SyncSchedulerService.SYNC_FINISHED_INTENT_FILTER))

        // With the lifecycle provider installed, opening an activity moves the app to the
        // foreground, which is expected to schedule a sync job.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        details(0, 0)
        idle()
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertTrue(jobs.any { it.service.className == SyncSchedulerService::class.java.name })

        // Does the system's part: the sync work runs on the test thread here instead of through
        // the job scheduler.
        handWork(SyncSchedulerService::class.java, Intent(app, SyncSchedulerService::class.java))
        // the work is done when the service returns: the forecast stored and both rain alerts set
        assertEquals(listOf(60, 30, 20, 70), stored().map { it.chanceOfRain })
        assertEquals(2, alarms.size)
        waitUntil { finished }
        // Only the first key was used, once, so both its minute and daily counts went from 0 to 1.
        assertEquals(1L, readKey("YOUR_WEATHER_API_KEY_1", "minuteUsage"))
        assertEquals(1L, readKey("YOUR_WEATHER_API_KEY_1", "dailyUsage"))
        assertTrue(readKey("YOUR_WEATHER_API_KEY_1", "lastTimeUsed") as Long > 0)
    }

    @Test
    fun scheduledSyncJobSucceedsOnlyOnceTheForecastIsStored() {
        forecast.writeText("0,8,Rain,60,12\n")
        // One minute ahead, so the job is pending and not yet due when the test runs it.
        scheduleExactSync(System.currentTimeMillis() + 60_000)
        val request = JobManager.instance().getAllJobRequestsForTag("one-time").single()
        val service = Robolectric.buildService(PlatformJobService::class.java).create().get()

        // Runs the job through the platform job service path synchronously. SUCCESS comes back
        // only when the forecast has been stored, checked next.
        assertEquals(Job.Result.SUCCESS, JobProxy.Common(service, JobCat("test"), request.jobId).executeJobRequest(request, null))
        assertEquals(listOf(60), stored().map { it.chanceOfRain })
    }

    @Test
    fun syncWithEveryKeyAtItsMinuteLimitWaitsForTheNextMinute() {
        forecast.writeText("0,8,Rain,60,12\n")
        // Both keys are at the minute limit of 10 and were just used, so no key is usable now.
        listOf("YOUR_WEATHER_API_KEY_1", "YOUR_WEATHER_API_KEY_2").forEach {
            setKey(it, "minuteUsage", 10)
            setKey(it, "lastTimeUsed", System.currentTimeMillis())
        }

        handWork(SyncSchedulerService::class.java, Intent(app, SyncSchedulerService::class.java))

        waitUntil { JobManager.instance().getAllJobRequestsForTag("one-time").isNotEmpty() }
        val request = JobManager.instance().getAllJobRequestsForTag("one-time").single()
        // startMs is measured from scheduling, so a retry about one minute out lands between 50
        // and 60 seconds.
        assertTrue(request.startMs in 50_000..60_000)
        // No request was made, so nothing was stored.
        assertTrue(stored().isEmpty())
    }

    @Test
    fun overviewShowsTodayAndTomorrowAndOpensADaysDetails() {
        // Two hours today and two tomorrow, giving one overview row per day with the 8:00 and
        // 17:00 chances.
        storeWeather(hour(0, 8, 60, temperature = 12), hour(0, 17, 30, "Clear", 18), hour(1, 8, 20, "Snow"), hour(1, 17, 70))
        val main = openHome()

        assertEquals(View.GONE, main.findViewById<View>(R.id.no_data_layout).visibility)
        assertEquals(listOf("Today", "60%", "30%"), row(main, 0))
        assertEquals(listOf("Tomorrow", "20%", "70%"), row(main, 1))
        // Sets refreshing by hand; the sync-finished broadcast is what must turn it off.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply { isRefreshing = true }
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(SyncSchedulerService.SYNC_FINISHED_INTENT_FILTER))
        waitUntil { !swipe.isRefreshing }

        recycler(main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val details = Robolectric.buildActivity(WeatherDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
        // Today's two hours: the minimum temperature is 12, the maximum 18 and the highest chance
        // 60.
        assertEquals(2, details.findViewById<RecyclerView>(R.id.weatherDetailsRecyclerView).adapter!!.itemCount)
        assertEquals("12°C", text(R.id.weatherDetailsMinTemperature))
        assertEquals("18°C", text(R.id.weatherDetailsMaxTemperature))
        // 60% is called a high chance and 30% a low chance.
        assertEquals("Highest chance of rain: 60%", text(R.id.weatherDetailsPrecipitationToday))
        assertEquals("On the way to work: 60% chance of rain, a high chance.", text(R.id.weatherDescriptionToWork))
        assertEquals("On the way home: 30% chance of rain, a low chance.", text(R.id.weatherDescriptionFromWork))
    }

    @Test
    fun overviewWithoutTodaysDataSaysSoAndStartsASync() {
        val main = openHome()

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_data_layout).visibility)
        // The empty screen triggers a sync, seen as the first key's last-use time leaving 0.
        waitUntil { readKey("YOUR_WEATHER_API_KEY_1", "lastTimeUsed") as Long > 0 }
    }

    @Test
    fun missingTomorrowAlertTellsWhenTheNextSyncComes() {
        storeWeather(hour(0, 8, 60))
        // An update time of 0 means no recorded sync, which gives the plain "less than 4 hours"
        // message.
        prefs.edit().putLong("weatherDataUpdateTime", 0).commit()
        openHome()
        waitUntil { alertMessage() != null }
        assertEquals("Missing weather data for tomorrow, sync will start in less than 4 hours", alertMessage())

        // A sync recorded just now switches to a countdown, for example "3 hours, 59 minutes, 58
        // seconds" a moment after.
        prefs.edit().putLong("weatherDataUpdateTime", System.currentTimeMillis()).commit()
        openHome()
        waitUntil { alertMessage()!!.matches(Regex(".* in 3 hours, \\d+ minutes, \\d+ seconds")) }
    }

    /**
     * Opens details for a day with no hours but the given to-work and from-work chances,
     * optionally in single trip mode.
     */
    private fun details(toWork: Int, fromWork: Int, singleTrip: Boolean = false) = Robolectric.buildActivity(WeatherDetailsActivity::class.java,
            Intent().putExtra(WeatherDetails.INTENT_KEY, WeatherDetails(emptyList(), "Today", "Cloudy"))
                    .putExtra(WeatherOverviewModel.INTENT_KEY, WeatherOverviewModel("Today", toWork, fromWork))
                    .putExtra(WeatherDetails.SINGLE_TRIP_MODE, singleTrip)).setup().get()

    @Test
    fun detailsOfAnEmptyDayShowZerosAndChanceWordsKeepTheirBoundaries() {
        // With no hours, temperatures and the highest chance show 0. 35% reads as low and 36% as
        // medium.
        val empty = details(35, 36)
        assertEquals("0°C", empty.findViewById<TextView>(R.id.weatherDetailsMinTemperature).text.toString())
        assertEquals("0°C", empty.findViewById<TextView>(R.id.weatherDetailsMaxTemperature).text.toString())
        assertEquals("Highest chance of rain: 0%", empty.findViewById<TextView>(R.id.weatherDetailsPrecipitationToday).text.toString())
        assertTrue(empty.findViewById<TextView>(R.id.weatherDescriptionToWork).text.endsWith("a low chance."))
        assertTrue(empty.findViewById<TextView>(R.id.weatherDescriptionFromWork).text.endsWith("a medium chance."))

        // Single trip mode words the trips as there and back; 59% is still medium and 60% is high.
        val singleTrip = details(59, 60, singleTrip = true)
        assertEquals("On the way there: 59% chance of rain, a medium chance.",
                singleTrip.findViewById<TextView>(R.id.weatherDescriptionToWork).text.toString())
        assertEquals("On the way back: 60% chance of rain, a high chance.",
                singleTrip.findViewById<TextView>(R.id.weatherDescriptionFromWork).text.toString())
    }

    @Test
    fun singleTripShowsTheChancesOutAndBackAndOpensTodaysDetails() {
        // Today at 19:00 and 21:00 plus one hour tomorrow; only today's hours are expected in the
        // trip details.
        storeWeather(hour(0, 19, 40), hour(0, 21, 80), hour(1, 8, 10))
        val main = openHome()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_single_trip
        idle()
        val trip = main.supportFragmentManager.fragments.filterIsInstance<FragmentSingleTrip>().single()
        val view = trip.view!!

        pickTime(trip, view.findViewById(R.id.single_trip_start_time_value), 19, 0)
        pickRideDuration(trip, view.findViewById(R.id.single_trip_duration_value), 1, 0)

        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        // The from-work chance changes last, after both pickers, so waiting for 80% means the trip
        // has been recomputed.
        waitUntil { text(R.id.weatherOverviewFromWorkTextView) == "80%" }
        assertEquals("40%", text(R.id.weatherOverviewToWorkTextView))
        assertEquals("19:00", text(R.id.single_trip_start_time_value))
        assertEquals("60 minutes", text(R.id.single_trip_duration_value))

        view.findViewById<View>(R.id.weatherOverviewCardView).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == WeatherDetailsActivity::class.java.name }
        val intent = shadowOf(main).nextStartedActivity
        assertTrue(intent.getBooleanExtra(WeatherDetails.SINGLE_TRIP_MODE, false))
        // Details get today's hours, 19 and 21, and not tomorrow's 8.
        assertEquals(listOf(19, 21), intent.getParcelableExtra<WeatherDetails>(WeatherDetails.INTENT_KEY)!!.hourlyData.map { it.hour })
    }

    @Test
    fun tabsSwitchByTheBottomBarOnlyAndNotBySwipes() {
        val main = openHome()
        val pager = main.findViewById<ViewPagerNoSwipe>(R.id.bottom_navigation_content)
        val bar = main.findViewById<BottomNavigationView>(R.id.navigation)

        bar.selectedItemId = R.id.navigation_single_trip
        // Selecting the bar item moves the pager to the single trip page, index 1.
        assertEquals(1, pager.currentItem)
        val now = SystemClock.uptimeMillis()
        // A drag from x 900 to 50 across the pager would change page on a normal ViewPager.
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_UP to 50f)
                .forEach { (action, x) -> pager.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 500f, 0)) }
        // The page is unchanged: ViewPagerNoSwipe turns down every touch event.
        assertEquals(1, pager.currentItem)
        bar.selectedItemId = R.id.navigation_overview
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun firedRainAlertPostsBothChances() {
        storeWeather(hour(0, 8, 60), hour(0, 17, 30, "Clear"))
        // Sets the to-work and from-work alarms for 8:00 to 17:00 with a 10-minute ride.
        NotificationsScheduler.scheduleNotifications(app, UserSettings(8, 0, 17, 0, 10))
        // The to-work alarm is the one whose saved intent carries TO_WORK_KEY true.
        val toWork = alarms.single { shadowOf(it.operation).savedIntent.getBooleanExtra(NotificationsPublisher.TO_WORK_KEY, false) }

        // Firing the PendingIntent reaches NotificationsAlarmReceiver, which enqueues the
        // publisher work checked below.
        toWork.operation!!.send()
        idle()
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertTrue(jobs.any { it.service.className == NotificationsPublisher::class.java.name })
        // The publisher gets the same intent the alarm held, so its extras decide the text.
        handWork(NotificationsPublisher::class.java, shadowOf(toWork.operation).savedIntent)

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil { notifications.allNotifications.isNotEmpty() }
        // One notification gives both chances, 60% for the next hour and 30% for after work.
        assertEquals("Next hour 60% chance, After work 30% chance",
                shadowOf(notifications.allNotifications.single()).contentText.toString())
    }

    @Test
    fun rainAlertsComeBeforeTheRideAndMoveToTomorrowOncePast() {
        val now = Calendar.getInstance()
        // A work start five minutes ago means today's alert time has passed, so the alert must
        // move to tomorrow.
        val start = (now.clone() as Calendar).apply { add(Calendar.MINUTE, -5) }
        NotificationsScheduler.scheduleNotifications(app, UserSettings(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), 17, 0, 10))

        val toWork = alarms.single { shadowOf(it.operation).savedIntent.getBooleanExtra(NotificationsPublisher.TO_WORK_KEY, false) }
        // The alert comes 30 minutes before the start, that is the 10-minute ride plus 20 minutes.
        val expected = (start.clone() as Calendar).apply { add(Calendar.MINUTE, -30) }
        val fired = Calendar.getInstance().apply { timeInMillis = toWork.triggerAtTime }
        // The trigger lies in the future and within 24 hours, which with the matching hour and
        // minute means tomorrow's alert.
        assertTrue(toWork.triggerAtTime > now.timeInMillis && toWork.triggerAtTime <= now.timeInMillis + 24 * 3600_000)
        assertEquals(expected.get(Calendar.HOUR_OF_DAY) to expected.get(Calendar.MINUTE), fired.get(Calendar.HOUR_OF_DAY) to fired.get(Calendar.MINUTE))
    }
}
