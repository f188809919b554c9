/*
 * Drives the settings screen by tying its text views to pickers and storing the chosen values in
 * the time and location repositories. The constructor puts click listeners on each title/value
 * pair; each listener opens a picker dialog through the fragment manager, and the time pickers get
 * an ID that comes back through timePicked. timePicked hands the ID to a closure that runs off the
 * UI thread, and setTimePickedFor routes it to a setter that writes the repository and calls
 * storeData. For location, the refresh icon asks the view to check permission and fetch.
 * cityNameDecoded then chooses a locality, a country or a fallback, and cityNameConfirmed stores
 * that name and redraws on the UI thread.
 */
package com.prisaren.greentowork.models

import android.location.Address
import android.location.Location
import android.os.Bundle
import android.support.v4.app.FragmentManager

import com.prisaren.greentowork.storage.LocationSettingsDataRepository
import com.prisaren.greentowork.storage.TimeSettingsDataRepository
import com.prisaren.greentowork.ui.fragments.SettingsView
import com.prisaren.greentowork.ui.pickers.CustomRideDurationPicker
import com.prisaren.greentowork.ui.pickers.TimePickerFragment

import java.lang.ref.WeakReference

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * This model will take care of the logic of our settings view.
 */
class SettingsPresenterModel(view: SettingsView, val timeSettingsDataRepository: TimeSettingsDataRepository,
                             fragmentManager: FragmentManager,
                             locationSettingsDataRepository: LocationSettingsDataRepository)
    : SettingsViewPresenter {
    /**
     * The view, the fragment manager and the location repository are held weakly, so any get() can
     * return null once they are collected. The text views below are read once, here, and kept as
     * strong references.
     */
    val weakView = WeakReference(view)
    val workStartsAtTitle = view.workStartsAtTitleTextView
    val workStartsAtValue = view.workStartsAtValueTextView
    val workEndsAtTitle = view.workEndsAtTitleTextView
    val workEndsAtValue = view.workEndsAtValueTextView
    val rideDurationTitle = view.rideDurationTitleTextView
    val rideDurationValue = view.rideDurationValueTextView
    val userCityNameValue = view.userCityNameValueTextView
    val weakFragmentManager = WeakReference(fragmentManager)
    val weakLocationSettingsDataRepository = WeakReference(locationSettingsDataRepository)
    /**
     * Only the coroutine from startPresenting runs under this job, so stopPresenting cancels that
     * one alone. The launches in locationFetched, timePicked and cityNameConfirmed run outside it.
     */
    val parentJob = Job()

    init {
        // Both the title and the value open the same time picker. The Bundle stores
        // workStartAtTimePickerId under the picker's own key, and setTimePickedFor later matches
        // on that ID.
        listOf(workStartsAtTitle, workStartsAtValue).forEach {
            it.setOnClickListener{
                val fragment = TimePickerFragment()
                val bundle = Bundle().apply {
                    putString(fragment.pickerForKey, workStartAtTimePickerId)
                }
                fragment.arguments = bundle
                fragment.show(weakFragmentManager.get(), timePickerDialogTag)
            }
        }

        listOf(workEndsAtTitle, workEndsAtValue).forEach {
            it.setOnClickListener{
                val fragment = TimePickerFragment()
                val bundle = Bundle().apply {
                    putString(fragment.pickerForKey, workEndsAtTimePickerId)
                }
                fragment.arguments = bundle
                fragment.show(weakFragmentManager.get(), timePickerDialogTag)
            }
        }

        // The ride duration picker gets an empty Bundle, so no picker ID is put in it here.
        listOf(rideDurationTitle, rideDurationValue).forEach {
            it.setOnClickListener{
                val fragment = CustomRideDurationPicker()
                val bundle = Bundle()
                fragment.arguments = bundle
                fragment.show(weakFragmentManager.get(), rideDurationDialogTag)
            }
        }

        // The refresh icon does the same work as userPressedRefresh: the view checks permission
        // before any fetch begins.
        weakView.get()?.refreshLocationImageView?.setOnClickListener{
            weakView.get()?.checkLocationPermissionThenStartFetching()
        }
    }

    /**
     * setTimePickedFor compares the ID strings passed back through timePicked against these
     * values.
     */
    companion object {
        val rideDurationTimePickerId = "ride_duration"
        val workStartAtTimePickerId = "work_starts_at"
        val workEndsAtTimePickerId = "work_ends_at"
    }

    private val timePickerDialogTag = "timePicker"
    private val rideDurationDialogTag = "rideDurationPicker"

    override fun startPresenting() {
        launch(UI + parentJob, block = SettingsPresenterModelStartPresentingClosure(this))
    }

    override fun userPressedRefresh() {
       weakView.get()?.checkLocationPermissionThenStartFetching()
    }

    override fun stopPresenting() {
        parentJob.cancel()
    }

    override fun locationFetched(location: Location){
        launch(block = SettingsPresenterModelLocationFetchedClosure(this, location))
    }

    internal fun displayData(){
        // %02d pads each field to two digits, so hour 7 and minute 5 are shown as "07:05".
        workStartsAtValue.text = String.format("%02d:%02d", timeSettingsDataRepository.workStartHour, timeSettingsDataRepository.workStartMinute)
        workEndsAtValue.text = String.format("%02d:%02d", timeSettingsDataRepository.workEndHour, timeSettingsDataRepository.workEndMinute)
        rideDurationValue.text = "${timeSettingsDataRepository.rideDurationInMinutes} minutes"
        // The city text changes only while the repository can still be reached. Otherwise the
        // previous text stays on screen.
        weakLocationSettingsDataRepository.get()?.let{
            userCityNameValue.text = it.userCityName
        }
    }

    /**
     * Launches a coroutine that will set the corresponding data provided
     */
    override fun timePicked(hour: Int, minute: Int, timePickedFor: String){
        // With no context given, this launch runs on the default dispatcher and not under
        // parentJob.
        launch(block = SettingsPresenterModelTimePickedClosure(this, timePickedFor, hour, minute))
    }

    internal suspend fun setTimePickedFor(pickerId: String, hour: Int, minute: Int){
        // An ID that matches none of the branches is ignored, and nothing is stored.
        when (pickerId){
            workStartAtTimePickerId ->setWorkStartsAtValue(hour, minute)
            workEndsAtTimePickerId -> setWorkEndsAtValue(hour, minute)
            rideDurationTimePickerId -> setRideDurationValue(hour, minute)
        }
    }

    /**
     * Notifications are scheduled only after the repository reports that every setting has been
     * set.
     */
    internal fun scheduleWeatherAlertNotification(){
        if (timeSettingsDataRepository.allDataSet())
            weakView.get()?.scheduleNotifications(timeSettingsDataRepository.getSettings())
    }

    /**
     * This method deserves some explanation: if we're having trouble getting the city from the Location, we might get either
     *         a country name or a city but not both. If we have one or the other, we confirm with the user if
     *         we know what city he's in (or at what country), or we fall back to a generic "Unknown city" indoctrination
     */
    override fun cityNameDecoded(cityName: Address){
        // Example: locality null and countryName "France" lead to confirmCountryCorrect("France");
        // if both are null, "Unknown city" is stored with no confirmation.
        val locality = cityName.locality
        val countryName = cityName.countryName
        if (locality != null) {
            weakView.get()?.confirmCityCorrect(locality)
        } else if (countryName != null) {
            weakView.get()?.confirmCountryCorrect(countryName)
        } else {
            cityNameConfirmed("Unknown city")
        }
    }

    override fun cityNameConfirmed(cityName: String){
        // The store runs off the UI thread. displayData writes to views, so it is sent back to the
        // UI thread and runs only after storeState returns.
        launch{
            weakLocationSettingsDataRepository.get()?.storeState(cityName)
            launch(UI){
                displayData() //Refresh UI when the state has been stored.
            }
        }
    }

    internal suspend fun setWorkStartsAtValue(hour: Int, minute: Int){
        // Both fields are assigned before storeData, so the saved state holds the new hour and
        // minute together.
        timeSettingsDataRepository.workStartHour = hour
        timeSettingsDataRepository.workStartMinute = minute
        timeSettingsDataRepository.storeData()
    }

    internal suspend fun setWorkEndsAtValue(hour: Int, minute: Int){
        timeSettingsDataRepository.workEndHour = hour
        timeSettingsDataRepository.workEndMinute = minute
        timeSettingsDataRepository.storeData()
    }

    internal suspend fun setRideDurationValue(hours: Int, minutes: Int){
        // Hours and minutes are folded into one total, so 1 hour 30 minutes is stored as 90.
        timeSettingsDataRepository.rideDurationInMinutes  = hours*60 + minutes
        timeSettingsDataRepository.storeData()
    }
}
