/*
 * Shows a two-row list of rain chances for today and tomorrow, covering the ride to and from work,
 * built from stored weather data and the user's time settings. View creation, swipe-to-refresh and
 * a local sync-finished broadcast all lead to refreshUI. On the UI coroutine context, refreshUI
 * checks for missing data, builds the row models and installs a new adapter. Tapping a row loads
 * that day's hourly data and opens the details activity, passing both the details and the row's
 * model as intent extras. The receiver registered in onViewCreated is removed in onDestroyView, so
 * the two calls stay paired per view lifecycle.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prisaren.greentowork.R
import com.prisaren.greentowork.api.SyncSchedulerService
import com.prisaren.greentowork.api.syncData
import com.prisaren.greentowork.models.WeatherData
import com.prisaren.greentowork.storage.RainAlertChecker
import com.prisaren.greentowork.storage.RainAlertSettings
import com.prisaren.greentowork.storage.SharedPreferencesStorage
import com.prisaren.greentowork.storage.TimeSettingsDataRepository
import com.prisaren.greentowork.storage.WeatherDataRepository
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.activities.WeatherDetails
import com.prisaren.greentowork.ui.activities.WeatherDetailsActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class FragmentWeatherOverview : Fragment() {

    /**
     * Set in onAttach and read only by getNextUpdateInString; being lateinit, reading it before
     * attach throws.
     */
    private lateinit var sharedPreferencesStorage: SharedPreferencesStorage
    /**
     * Index of the "Today" row, which is the first element of the array from
     * prepareWeatherOverViewModels; tapping any other index is treated as tomorrow.
     */
    private var todayWeatherPosition: Int = 0

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity?.run {
            // The host application must be an AppClass, or this cast throws ClassCastException.
            sharedPreferencesStorage = (application as AppClass).sharedPreferencesStorage
        }
    }

    /**
     * Rebuilds the whole list each time a sync-finished broadcast arrives.
     */
    private val syncFinishedListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshUI()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weather_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The receiver is registered before the first refresh, so a sync that refreshUI starts and
        // that finishes later still updates the list.
        listenForSyncFinishedEvent()
        setUpSwipeRefresh()
        // The layout manager is set here before refreshUI attaches an adapter to the same
        // RecyclerView.
        setupRecyclerView()
        refreshUI()
    }

    private fun setUpSwipeRefresh() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            refreshUI()
        }
    }

    private fun setupRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.recycler_view).run {
            setHasFixedSize(true)
        }
        view!!.findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = LinearLayoutManager(this@FragmentWeatherOverview.context)
        }

    }

    private fun refreshUI() {
        activity?.run {
            launch(context = UI) {
                // The repository is checked first, which may start a sync, and then the list is
                // built from whatever data is stored at that moment.
                loadAndRefresh()
            }
        }
    }

    /**
     * Replaces the RecyclerView adapter on every refresh. The click listener captures this call's
     * models and repository, so a tap always uses the data from the latest refresh.
     */
    internal fun setupAdapter(
        settingsDataRepository: TimeSettingsDataRepository,
        time: Calendar,
        weatherData: WeatherData,
        weatherDataRepository: WeatherDataRepository
    ) {

        val weatherOverviewModels =
            prepareWeatherOverViewModels(
                settingsDataRepository,
                time,
                weatherData
            )

        val adapter =
            WeatherOverviewAdapter(
                weatherOverviewModels,
                WeatherOverviewItemClickListener(this, weatherDataRepository, weatherOverviewModels)
            )

        view!!.findViewById<RecyclerView>(R.id.recycler_view).run {
            this.adapter = adapter
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the registration made in onViewCreated, so a recreated view does not leave a
        // second receiver registered.
        unregisterReceiver()
    }

    /**
     * Handles three cases. If today is missing, it shows the no-data text and starts a sync. If
     * only tomorrow is missing, it hides that text and shows an alert. If neither is missing, it
     * only hides the text.
     */
    internal fun checkIfDataIsMissing(weatherDataRepository: WeatherDataRepository) {
        if (weatherDataRepository.missingTodayHourlyData()) {
            view!!.findViewById<TextView>(R.id.no_data_layout).visibility =
                View.VISIBLE
            activity?.application?.run {
                syncData(this)
            }

        } else {
            view!!.findViewById<TextView>(R.id.no_data_layout).visibility = View.GONE
        }

        // Excluding the case where today is missing means the user never sees both the no-data
        // text and the alert at once.
        if (weatherDataRepository.missingTomorrowHourlyData()
            && !weatherDataRepository.missingTodayHourlyData()
        ) {

            launch(UI) {
                val message =
                    "Missing weather data for tomorrow, sync will start in ${getNextUpdateInString()}"

                // activity!! throws if the fragment has detached by the time this coroutine runs.
                activity!!.alert(message) {

                    positiveButton(android.R.string.ok) {

                    }
                }.show()
            }

        }
    }

    /**
     * The time left until the last update time plus the update frequency. With no stored update
     * time the default is now, so the full frequency is shown.
     */
    private suspend fun getNextUpdateInString(): String {
        val now = Calendar.getInstance().timeInMillis
        val lastUpdate =
            sharedPreferencesStorage
                .getLongValue(
                    WeatherDataRepository.WEATHER_DATA_UPDATE_TIME_MILLIS,
                    now
                )

        val nextUpdate = lastUpdate + WeatherDataRepository.WEATHER_DATA_UPDATE_FREQUENCY_MILLIS
        return prettyTime(nextUpdate - now)
    }

    /**
     * Splits the time into whole hours, minutes and seconds; TimeUnit conversions truncate toward
     * zero. Example: 3,725,000 ms gives hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, so
     * "1 hours, 2 minutes, 5 seconds".
     */
    private fun prettyTime(millis: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val mins = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
        val sec = (TimeUnit.MILLISECONDS.toSeconds(millis)) - (TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))

        // A time already past gives negative parts; -5000 ms gives seconds -5. Instead of a
        // negative time, this returns a phrase built from the update frequency converted to hours.
        if (hours < 0 || mins < 0 || sec < 0) {
            return ("less than ${TimeUnit.MILLISECONDS.toHours(WeatherDataRepository.WEATHER_DATA_UPDATE_FREQUENCY_MILLIS)} hours")
        }

        return ("$hours hours, $mins minutes, $sec seconds")
    }

    private fun prepareWeatherOverViewModels(
        settingsDataRepository: TimeSettingsDataRepository, time: Calendar,
        weatherData: WeatherData
    ): Array<WeatherOverviewModel> {
        // Holds the work hours and ride duration from the user's settings, with the day of month
        // taken from the given time, for today's check.
        val rainAlertSettings =
            RainAlertSettings(
                settingsDataRepository.workStartHour,
                time.get(Calendar.DAY_OF_MONTH),
                settingsDataRepository.rideDurationInMinutes,
                settingsDataRepository.workEndHour
            )

        val rainAlertInfoToday =
            RainAlertChecker.getRainAlertInfo(
                rainAlertSettings,
                weatherData
            )

        // Tomorrow's weather
        val tomorrow = Calendar.getInstance()
        // Tomorrow is computed from the current clock, not from the time parameter; adding a day
        // on the 31st rolls over to 1.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1)
        // copy keeps the hours and ride duration and changes only the day.
        val tomorrowSettings = rainAlertSettings.copy(dayOfTheMonth = tomorrow.get(Calendar.DAY_OF_MONTH))


        val rainAlertInfoTomorrow =
            RainAlertChecker.getRainAlertInfo(
                tomorrowSettings,
                weatherData
            )

        // The order of this array sets the row positions, and todayWeatherPosition depends on
        // "Today" being first.
        return arrayOf(
            WeatherOverviewModel(
                "Today",
                rainAlertInfoToday.rainChanceToDestination,
                rainAlertInfoToday.rainChanceFromDestination
            ),

            WeatherOverviewModel(
                "Tomorrow",
                rainAlertInfoTomorrow.rainChanceToDestination,
                rainAlertInfoTomorrow.rainChanceFromDestination
            )
        )
    }

    /**
     * Builds the details for the tapped row: that day's hourly data, a date in the device locale
     * such as "March 5, Tuesday", and a fixed "Cloudy" label.
     */
    internal suspend fun getWeatherDetailsObject(
        weatherDataRepository: WeatherDataRepository,
        position: Int
    ): WeatherDetails {
        weatherDataRepository.retrieveSelf()
        var weatherDetails: WeatherDetails
        val calendar = Calendar.getInstance()
        val locale = Locale.getDefault()
        val dateFormat = SimpleDateFormat("MMMM d, EEEE", locale)

        if (position == todayWeatherPosition) {
            val todayWeather = weatherDataRepository.getTodayHourlyData()
            weatherDetails =
                WeatherDetails(
                    todayWeather,
                    dateFormat.format(calendar.time),
                    "Cloudy"
                )

        } else {
            val tomorrowCalendar = calendar.clone() as Calendar
            // The clone leaves calendar unchanged; add rolls the month over as needed, for example
            // January 31 becomes February 1.
            tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1)
            val tomorrowWeather = weatherDataRepository.getTomorrowHourlyData()
            weatherDetails =
                WeatherDetails(
                    tomorrowWeather,
                    dateFormat.format(tomorrowCalendar.time),
                    "Cloudy"
                )
        }
        return weatherDetails
    }

    fun openWeatherDetailsActivity(
        weatherDetails: WeatherDetails,
        weatherOverviewModel: WeatherOverviewModel
    ) {
        // The details activity receives both objects as extras under these keys.
        activity!!.startActivity<WeatherDetailsActivity>(
            WeatherDetails.INTENT_KEY to weatherDetails,
            WeatherOverviewModel.INTENT_KEY to weatherOverviewModel
        )
    }

    private fun unregisterReceiver() {
        context?.run {
            // Uses the same receiver instance registered in listenForSyncFinishedEvent; nothing is
            // unregistered if the fragment no longer has a context.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishedListener)
        }
    }

    private fun listenForSyncFinishedEvent() {
        context?.run {
            // Only broadcasts whose action matches SYNC_FINISHED_INTENT_FILTER reach
            // syncFinishedListener.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                syncFinishedListener,
                IntentFilter(SyncSchedulerService.SYNC_FINISHED_INTENT_FILTER)
            )
        }
    }
}
