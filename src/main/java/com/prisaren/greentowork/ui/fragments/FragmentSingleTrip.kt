/*
 * Shows and edits a one-off bike trip: start time, ride duration, location and date, plus the rain
 * chance for the ride out and back. The picker callbacks write the choice into
 * currentSingleTripSettings, then call updateView and showRainChance, so every screen refresh
 * reads that shared object. The view fields are lateinit and set in onCreateView, so the callbacks
 * and updateView only work after it has run. Tapping the weather card reloads the stored work-trip
 * settings and opens WeatherDetailsActivity for today.
 */
package com.prisaren.greentowork.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prisaren.greentowork.R
import com.prisaren.greentowork.storage.RainAlertChecker
import com.prisaren.greentowork.storage.RainAlertSettings
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.activities.WeatherDetails
import com.prisaren.greentowork.ui.activities.WeatherDetailsActivity
import com.prisaren.greentowork.ui.pickers.CustomRideDurationPicker
import com.prisaren.greentowork.ui.pickers.CustomRideDurationPickerHolder
import com.prisaren.greentowork.ui.pickers.TimePickerFragment
import com.prisaren.greentowork.ui.pickers.TimePickerFragmentHolder

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import org.jetbrains.anko.support.v4.startActivity

/**
 * Default single-trip settings, with both Calendar values set to the time these top-level values
 * are first initialised, plus a copy of them used as the current settings.
 */
val defaultSingleTripSettings = SingleTrip(Calendar.getInstance(),
        30,
        true,
        "Sarajevo",
        Calendar.getInstance())
val currentSingleTripSettings = defaultSingleTripSettings.copy()

class FragmentSingleTrip : Fragment(), TimePickerFragmentHolder, CustomRideDurationPickerHolder {

    /**
     * Calendar.getInstance() starts from the current moment, so only hour and minute come from the
     * picker while the date becomes today's; this replaces any earlier startTime outright.
     */
    override fun timePickedFor(hour: Int, minute: Int, timePickedFor: String) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)

        currentSingleTripSettings.startTime = cal
        // Called after the settings change so that both updateView and showRainChance read the new
        // start time.
        updateView(currentSingleTripSettings)
        showRainChance(rainChanceToDestination, rainChanceFromDestination)
    }


    override fun rideDurationPicked(hours: Int, minutes: Int) {
        // Stored as total minutes, so 1 hour and 25 minutes becomes 60 + 25 = 85.
        currentSingleTripSettings.duration = (hours * 60) + minutes
        updateView(currentSingleTripSettings)
        showRainChance(rainChanceToDestination, rainChanceFromDestination)
    }

    /**
     * Assigned in onCreateView; reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var startTimeValue: TextView
    lateinit var durationTimeValue: TextView

    lateinit var rainChanceToDestination: TextView
    lateinit var rainChanceFromDestination: TextView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_single_trip, container, false)

        rainChanceToDestination = view.findViewById(R.id.weatherOverviewToWorkTextView)
        rainChanceFromDestination = view.findViewById(R.id.weatherOverviewFromWorkTextView)

        durationTimeValue = view.findViewById(R.id.single_trip_duration_value)
        startTimeValue = view.findViewById(R.id.single_trip_start_time_value)
        startTimeValue.setOnClickListener {
            val newFragment = TimePickerFragment()
            val bundle = Bundle()
            // The value "single_trip_start" is stored under the picker's own pickerForKey.
            bundle.putString(newFragment.pickerForKey, "single_trip_start")
            newFragment.arguments = bundle
            // Shown through childFragmentManager, which makes the dialog a child of this fragment.
            newFragment.show(childFragmentManager, "timePicker")
        }


        durationTimeValue.setOnClickListener {
            val newDialog = CustomRideDurationPicker()
            newDialog.arguments = Bundle()
            newDialog.show(childFragmentManager, "rideDurationPicker")
        }

        // Runs only after startTimeValue and durationTimeValue are assigned above, because
        // updateView writes to both.
        updateView(currentSingleTripSettings)


        val locationView = view.findViewById<TextView>(R.id.single_trip_location_value)
        val dateView = view.findViewById<TextView>(R.id.single_trip_date_value)

        locationView.text = currentSingleTripSettings.location

        // get current month, add 1 because index from 0
        val monthInFormat = currentSingleTripSettings.date.get(Calendar.MONTH) + 1
        val dayInMonth = currentSingleTripSettings.date.get(Calendar.DAY_OF_MONTH)
        // For example, 9 March has MONTH 2, so this shows "3/9".
        val dateStr = "$monthInFormat/$dayInMonth"
        dateView.text = dateStr

        showRainChance(rainChanceToDestination, rainChanceFromDestination)

        val swiperefresh: SwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        swiperefresh.setOnRefreshListener {
            showRainChance(rainChanceToDestination, rainChanceFromDestination)
            // showRainChance does its work in a launched coroutine and returns at once, so the
            // spinner is cleared right away rather than after the rain values arrive.
            swiperefresh.isRefreshing = false
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inside onViewCreated this is the same view that onCreateView returned.
        val cardView = getView()!!.findViewById<CardView>(R.id.weatherOverviewCardView)

        // Opens today's weather details for the configured work trip
        cardView.setOnClickListener {
            activity?.let {
                val ac = it.application as AppClass
                // The coroutine runs on the main thread because the UI context is used.
                launch(UI) {
                    val weatherDataRepository = ac.weatherDataRepository
                    val settingsDataRepository = ac.settingsDataRepository
                    // Both repositories are reloaded before any of their values are read below.
                    settingsDataRepository.restoreState()
                    weatherDataRepository.retrieveSelf()

                    val locale = Locale.getDefault()
                    // In an English locale the pattern "MMMM d, EEEE" yields text such as "March
                    // 9, Saturday".
                    val date = SimpleDateFormat("MMMM d, EEEE", locale)
                    val todayCalendar = Calendar.getInstance()
                    // The hours and duration come from the stored work settings and not from the
                    // single-trip settings. Only the day of the month comes from today's calendar.
                    val rainAlertInfo =
                            RainAlertChecker.getRainAlertInfo(RainAlertSettings(settingsDataRepository.workStartHour, todayCalendar.get(Calendar.DAY_OF_MONTH), settingsDataRepository.rideDurationInMinutes,settingsDataRepository.workEndHour), weatherDataRepository.weatherData)

                    val todayHourlyData = weatherDataRepository.getTodayHourlyData()
                    val todayFormattedString = date.format(todayCalendar.time)
                    val weatherDetails = WeatherDetails(todayHourlyData, todayFormattedString, "Cloudy")

                    val weatherOverviewModel = WeatherOverviewModel(
                            "Today",
                            rainAlertInfo.rainChanceToDestination,
                            rainAlertInfo.rainChanceFromDestination)


                    // SINGLE_TRIP_MODE is passed as true together with the details and overview
                    // models.
                    startActivity<WeatherDetailsActivity>(WeatherDetails.INTENT_KEY to weatherDetails,
                            WeatherOverviewModel.INTENT_KEY to weatherOverviewModel, WeatherDetails.SINGLE_TRIP_MODE to true)
                }
            }
        }


    }

    private fun showRainChance(rainChanceToDestination: TextView, rainChanceFromDestination: TextView) {
        // A clone is taken so that adding to endTime leaves the shared startTime unchanged.
        val endTime = currentSingleTripSettings.startTime.clone() as Calendar
        endTime.add(Calendar.MINUTE, currentSingleTripSettings.duration)

        // The `!!` means this throws if the fragment is no longer attached to an activity.
        val ac = activity!!.application as AppClass
        val weatherDataRepository = ac.weatherDataRepository

        // The arguments are start hour, day of month, duration and end hour, given in the same
        // order as in the work-trip call.
        val rainAlertSettings = RainAlertSettings(
                currentSingleTripSettings.startTime.get(Calendar.HOUR_OF_DAY),
                currentSingleTripSettings.startTime.get(Calendar.DAY_OF_MONTH),
                currentSingleTripSettings.duration,
                endTime.get(Calendar.HOUR_OF_DAY) )

        launch(UI) {
            // The fragment and both target TextViews are passed along, so the coroutine fills the
            // views supplied by the caller.
            showRainChanceUpdate(this@FragmentSingleTrip,
                    weatherDataRepository, rainAlertSettings,
                    rainChanceToDestination, rainChanceFromDestination)
        }
    }

    fun updateView(singleTripData: SingleTrip) {
        val startTimeHour = singleTripData.startTime.get(Calendar.HOUR_OF_DAY)
        val startTimeMinute = singleTripData.startTime.get(Calendar.MINUTE)

        // Pads each part to two digits, so 7 and 5 give "07:05".
        val startTimeStr = String.format("%02d:%02d",startTimeHour, startTimeMinute)
        startTimeValue.text = startTimeStr

        // The duration in minutes is passed as the format argument of the string resource.
        val durationStr = getString(R.string.fragment_single_trip_duration_value, singleTripData.duration)
        durationTimeValue.text = durationStr
    }
}
