/*
 * Base class for the Robolectric tests that drive the app through its screens and services, each
 * test against a fresh AppClass. A local HTTP server is started once per test class and answers
 * weather requests from a forecast file that tests write. Before each test the Firebase user is
 * signed out and that file is emptied. After each test the statics the application left in the
 * process are cleared. The helpers run queued main-thread work, poll for a condition, drive the
 * time and ride duration pickers, read the latest alert, run enqueued JobIntentService work by
 * hand, and write weather and location straight into storage.
 */
package com.prisaren.greentowork

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.arch.lifecycle.ProcessLifecycleOwner
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.JobIntentService
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TimePicker
import com.google.firebase.auth.FirebaseAuth
import com.prisaren.greentowork.models.HourlyData
import com.prisaren.greentowork.models.WeatherData
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.pickers.CustomRideDurationPicker
import com.prisaren.greentowork.ui.pickers.TimePickerFragment
import com.squareup.leakcanary.internal.LeakCanaryInternals
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import weatherapi.WeatherApiStandIn
import java.io.File
import java.util.Calendar

/** Runs the app under Robolectric, with the weather API stand-in serving what a test writes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The cast holds only while the manifest names AppClass as the application, which every
     * subclass relies on for weatherDataRepository and the lifecycle observer.
     */
    val app: AppClass get() = RuntimeEnvironment.getApplication() as AppClass
    /**
     * Opens the same private preference file the app uses, named by the preference_file_key
     * string, so tests can seed settings and check what screens stored.
     */
    val prefs: SharedPreferences
        get() = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    @Before
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        // Emptying the file means no forecast line written by an earlier test can reach this one;
        // a test that needs data writes its own lines.
        forecast.writeText("")
    }

    /** Undoes what one Application leaves in the process's statics, as the next test has another. */
    @After
    fun leaveNoAppBehind() {
        // Each Robolectric test builds a new Application, so references that a test's application
        // registered in process-wide singletons must be dropped here or they outlive it.
        LeakCanaryInternals.installedRefWatcher = null
        // ProcessLifecycleOwner is a process singleton; without removing the app it would keep
        // observing and calling into the old application in later tests.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(app)
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Lets the main thread and the background pool work until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // Polls for up to 10 seconds. Each round runs the main looper's queue and then sleeps 10
        // ms so background threads can post their results. The test fails instead of hanging when
        // the condition never holds.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in time")
    }

    /**
     * Runs every task already due on the main looper, which is how posted UI updates and dialog
     * fragments appear in these tests.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pending alarms as recorded by the shadow AlarmManager; tests read hours, minutes and the
     * PendingIntent of each one.
     */
    val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /** Taps the view that opens the fragment's time picker, and picks the time in it. */
    fun pickTime(fragment: Fragment, opener: View, hour: Int, minute: Int) {
        // The click only commits the picker's dialog fragment; idle lets it be added, so the
        // lookup by the "timePicker" tag finds it. onTimeSet is then called directly, with no
        // wheel interaction.
        opener.performClick()
        idle()
        (fragment.childFragmentManager.findFragmentByTag("timePicker") as TimePickerFragment)
                .onTimeSet(TimePicker(fragment.activity), hour, minute)
    }

    /** Taps the view that opens the fragment's ride duration picker, picks the duration and sets it. */
    fun pickRideDuration(fragment: Fragment, opener: View, hours: Int, minutes: Int) {
        opener.performClick()
        idle()
        // The dialog is only non-null once the fragment has been shown, so this must follow the
        // idle above.
        val dialog = (fragment.childFragmentManager.findFragmentByTag("rideDurationPicker") as CustomRideDurationPicker).dialog!!
        dialog.findViewById<NumberPicker>(R.id.hourPicker).value = hours
        dialog.findViewById<NumberPicker>(R.id.minutePicker).value = minutes
        dialog.findViewById<Button>(R.id.rideDurationPickerSetButton).performClick()
    }

    fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun alertMessage() = latestAlert()?.let { shadowOf(it).message.toString() }

    /** Does the system's part for enqueued work: creates the service and hands it the intent. */
    fun handWork(service: Class<out JobIntentService>, intent: Intent) {
        // buildService gives a created service instance. onHandleWork is protected, so it is
        // called through reflection and runs the work on the test thread before this returns.
        val instance = Robolectric.buildService(service).create().get()
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(instance, intent)
    }

    /**
     * Day of the month offset days from today, for example 1 on the last day of a month when
     * offset is 1, which matches how the app stores hours by day of month.
     */
    fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.get(Calendar.DAY_OF_MONTH)

    /**
     * Builds one forecast hour, defaulting to a Rain condition at 10 degrees, so most tests only
     * give day offset, hour and chance.
     */
    fun hour(dayOffset: Int, hour: Int, chance: Int, condition: String = "Rain", temperature: Int = 10) =
            HourlyData(condition, hour, day(dayOffset), chance, temperature)

    /**
     * persistWithData suspends, so runBlocking makes the data stored before the test opens any
     * screen.
     */
    fun storeWeather(vararg hours: HourlyData) = runBlocking { app.weatherDataRepository.persistWithData(WeatherData(hours.toList())) }

    /**
     * Coordinates are stored as floats under the same keys the app reads. commit writes
     * synchronously, so a screen opened next sees them.
     */
    fun storeLocation(city: String) =
            prefs.edit().putFloat("user_latitude", 43.85f).putFloat("user_longitude", 18.41f).putString("user_city", city).commit()

    companion object {
        // The path comes from the system property that startWeatherApi sets, so every test class
        // in the JVM shares one file.
        val forecast: File get() = File(System.getProperty("weather.forecast.file"))

        @BeforeClass
        @JvmStatic
        fun startWeatherApi() {
            // Skips starting a server when the URL property is already set, for example by an
            // earlier test class in the same JVM. Reusing it relies on weather.forecast.file being
            // set as well.
            if (System.getProperty("weather.api.url") == null) {
                val file = File.createTempFile("forecast", ".csv")
                System.setProperty("weather.forecast.file", file.path)
                // Port 0 lets the system pick a free port. The real port is read back from
                // server.address to build the URL the app is pointed at.
                val server = WeatherApiStandIn.start(0, file)
                System.setProperty("weather.api.url", "http://127.0.0.1:${server.address.port}/")
            }
        }
    }
}
