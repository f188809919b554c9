/*
 * Robolectric tests of the settings screen as SettingsActivity shows it. Opening the screen
 * refreshes the location: without permission it requests it. With permission it stores the last
 * known coordinates and asks the user to confirm the geocoded city before storing and showing it.
 * Picked work times and ride durations are stored, shown and, for times, turned into the two rain
 * alert alarms. A confirmed logout signs out, cancels jobs and alarms and goes back to login. The
 * home screen menu opens this screen. CityGeocoder makes every reverse-geocoding call return the
 * same single city.
 */
package com.prisaren.greentowork

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.evernote.android.job.JobManager
import com.google.firebase.auth.FirebaseAuth
import com.prisaren.greentowork.api.scheduleExactSync
import com.prisaren.greentowork.ui.activities.LoginActivity
import com.prisaren.greentowork.ui.activities.MainActivity
import com.prisaren.greentowork.ui.activities.SettingsActivity
import com.prisaren.greentowork.ui.fragments.FragmentSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Calendar
import java.util.Locale

class SettingsTest : AppTest() {

    private fun openSettings(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The refresh that opening the screen starts posts back to the main thread, so queued work
        // is run before any test checks.
        idle()
        return activity
    }

    /**
     * single() fails the test when the screen holds no FragmentSettings or more than one.
     */
    private fun SettingsActivity.settings() = supportFragmentManager.fragments.filterIsInstance<FragmentSettings>().single()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingsActivity.pickWorkStart(hour: Int, minute: Int) =
            pickTime(settings(), findViewById(R.id.fragmentSettingsWorkStartsAtValueTextView), hour, minute)

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun refreshStoresTheDeviceLocationAndTheConfirmedCity() {
        // With permission granted and a GPS fix present, the refresh can take the last known
        // location without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // time = 1 gives the fix a non-zero time.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 43.85; longitude = 18.41; time = 1 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)

        val activity = openSettings()

        waitUntil { alertMessage() == "Is this your city: Sarajevo?" }
        // Coordinates are stored before the city is confirmed. They are kept as floats, hence the
        // 0.001 tolerance on doubles.
        assertEquals(43.85, prefs.getFloat("user_latitude", 0f).toDouble(), 0.001)
        assertEquals(18.41, prefs.getFloat("user_longitude", 0f).toDouble(), 0.001)
        // Only the positive answer leads to the city being stored and shown.
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.text(R.id.fragmentSettingsLocationValueTextView) == "Sarajevo" }
        assertEquals("Sarajevo", prefs.getString("user_city", ""))
    }

    @Test
    fun refreshWithoutPermissionRequestsIt() {
        val activity = openSettings()

        // Nothing is granted in this test, so opening the screen asks for fine location.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun pickedWorkTimesAreStoredShownAndSetTheRainAlerts() {
        storeLocation("Sarajevo")
        val activity = openSettings()

        activity.pickWorkStart(7, 30)

        waitUntil { activity.text(R.id.fragmentSettingsWorkStartsAtValueTextView) == "07:30" }
        assertEquals("17:00", activity.text(R.id.fragmentSettingsWorkEndsAtValueTextView))
        assertEquals(7, prefs.getInt("user_work_time_from_hour", -1))
        assertEquals(30, prefs.getInt("user_work_time_from_minute", -1))
        // 7:30 less the 10 minute ride and 20 minutes' notice, and 17:00 less the notice
        val times = alarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime } }
                .map { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }
        // Only hour and minute are compared, so the check holds whether an alarm falls today or
        // tomorrow.
        assertEquals(setOf(7 to 0, 16 to 40), times.toSet())
    }

    @Test
    fun pickedRideDurationIsStoredInMinutesAndShown() {
        storeLocation("Sarajevo")
        val activity = openSettings()

        // One hour and 25 minutes is stored and shown as 60 + 25 = 85 minutes.
        pickRideDuration(activity.settings(), activity.findViewById(R.id.fragmentSettingsRideDurationValueTextView), 1, 25)

        waitUntil { activity.text(R.id.fragmentSettingsRideDurationValueTextView) == "85 minutes" }
        assertEquals(85, prefs.getInt("user_ride_duration", -1))
    }

    @Test
    fun confirmedLogoutSignsOutCancelsWorkAndReturnsToLogin() {
        FirebaseAuth.getInstance().signInLocalUser()
        storeLocation("Sarajevo")
        val activity = openSettings()
        scheduleExactSync(System.currentTimeMillis() + 60_000)
        // The count taken after sync scheduling lets the wait below look for exactly the two rain
        // alerts that the picked work start adds.
        val exactSyncAlarms = alarms.size
        activity.pickWorkStart(7, 30)
        waitUntil { alarms.size == exactSyncAlarms + 2 }

        // performIdentifierAction runs the logout item as a tap; the confirming dialog then
        // appears.
        activity.findViewById<Toolbar>(R.id.fragmentSettingsToolbar).menu
                .performIdentifierAction(R.id.fragment_settings_action_logout, 0)
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { activity.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Logout leaves no JobManager requests and no alarms, neither the sync alarm nor the two
        // rain alerts.
        assertTrue(JobManager.instance().allJobRequests.isEmpty())
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun homeScreenSettingsActionOpensTheSettingsScreenWithItsMenu() {
        // MainActivity is opened directly; its settings menu item is expected to start
        // SettingsActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        shadowOf(main).clickMenuItem(R.id.action_settings)

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // The started intent is built into a real SettingsActivity to check that its toolbar has
        // the title and the refresh item.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val toolbar = settings.findViewById<Toolbar>(R.id.fragmentSettingsToolbar)
        assertEquals(app.getString(R.string.settings_screen_title), toolbar.title)
        assertTrue(toolbar.menu.findItem(R.id.fragment_settings_action_refresh) != null)
    }
}

/**
 * Shadow for Geocoder in tests that name it: getFromLocation ignores its arguments and returns one
 * address with locality Sarajevo.
 */
@Implements(Geocoder::class)
class CityGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.UK).apply { locality = "Sarajevo" })
}
