/*
 * Settings screen that implements the SettingsView contract and hands its logic to a
 * SettingsPresenterModel, which is built and started in onViewCreated and stopped in
 * onDestroyView. Time and ride-duration picker callbacks forward hour and minute values to that
 * presenter. For location, a CurrentLocationModel is created in onAttach and observed;
 * checkLocationPermissionThenStartFetching makes sure ACCESS_FINE_LOCATION is granted before
 * asking the model for a fix. A successful fix goes to the presenter through locationFetched, and
 * getCityNameFromCoordinates reverse-geocodes coordinates and returns the first address through
 * cityNameDecoded.
 */
package com.prisaren.greentowork.ui.fragments

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.prisaren.greentowork.R
import com.prisaren.greentowork.models.CurrentLocationModel
import com.prisaren.greentowork.models.Resource
import com.prisaren.greentowork.models.ResourceStatus
import com.prisaren.greentowork.models.SettingsPresenterModel
import com.prisaren.greentowork.models.SettingsViewPresenter
import com.prisaren.greentowork.storage.UserSettings
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.NotificationsScheduler
import com.prisaren.greentowork.ui.pickers.CustomRideDurationPickerHolder
import com.prisaren.greentowork.ui.pickers.TimePickerFragmentHolder
import com.firebase.ui.auth.AuthUI

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.experimental.Job

import org.jetbrains.anko.support.v4.alert

class FragmentSettings : Fragment(), TimePickerFragmentHolder,
        CustomRideDurationPickerHolder, SettingsView {
    /**
     * The picker's id string goes along with the time, so the presenter can tell which setting the
     * hour and minute belong to.
     */
    override fun timePickedFor(hour: Int, minute: Int, timePickedFor: String) {
        presenterModel?.timePicked(hour, minute, timePickedFor)
    }

    /**
     * Ride duration reuses the presenter's timePicked entry point, tagged with
     * rideDurationTimePickerId, so hours and minutes travel the same path as clock times.
     */
    override fun rideDurationPicked(hours: Int, minutes: Int) {
        presenterModel?.timePicked(hours, minutes, SettingsPresenterModel.rideDurationTimePickerId)
    }

    companion object {
        val fullscreenArgumentKey = "showing_fullscreen"
        /**
         * The fullscreen flag goes into the arguments bundle rather than a field, so it is
         * restored when the fragment is recreated; onCreateView reads it back.
         */
        fun newInstance(isFullscreen: Boolean): FragmentSettings {
            val bundle =  Bundle()
            bundle.putBoolean(fullscreenArgumentKey, isFullscreen)
            val fragment = FragmentSettings()
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings_grid, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.fragmentSettingsToolbar)
        // The host must be an AppCompatActivity; this cast is unchecked and throws otherwise.
        val activity = activity as AppCompatActivity
        // Only in fullscreen mode does the fragment take over the action bar, with the options
        // menu, a visible white-titled toolbar and an up arrow; otherwise no menu is added and the
        // toolbar's visibility is left unchanged.
        if (arguments != null && arguments!!.getBoolean(fullscreenArgumentKey)) {
            setHasOptionsMenu(true)
            activity.setSupportActionBar(toolbar)
            toolbar.visibility = View.VISIBLE
            toolbar.setTitleTextColor(Color.WHITE)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.title = getString(R.string.settings_screen_title)
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fragment_settings_toolbar_items, menu)
        menu?.let {
            listOf(R.id.fragment_settings_action_refresh,
                    R.id.fragment_settings_action_logout)
                    .forEach { itemId ->
                        val drawable = menu.findItem(itemId).icon
                        // Wrapping lets DrawableCompat.setTint work on every API level; the
                        // wrapped drawable is set back on the item because it can be a different
                        // object from the original icon.
                        val wrappedDrawable = DrawableCompat.wrap(drawable)
                        context?.let { context ->
                            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.white))
                            val loadedMenuItem = menu.findItem(itemId)
                            loadedMenuItem.icon = wrappedDrawable
                        }
                    }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.fragment_settings_action_logout -> {
            // Logout is not immediate; it first goes through a confirmation dialog built around
            // this fragment.
            alert("Do you want to logout?", OptionsConfirmDialog(this)).show()
            true
        }
        R.id.fragment_settings_action_refresh -> {
            presenterModel?.userPressedRefresh()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Sign-out is asynchronous, and LogoutCompleteListener receives the context and this fragment
     * for when the task finishes; if the fragment is detached (context null), nothing happens.
     */
    internal fun doLogout() {
        context?.let { context: Context ->
            AuthUI.getInstance()
                    .signOut(context)
                    .addOnCompleteListener(LogoutCompleteListener(context, this))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created here, not in onCreate, because the view accessors below need an
        // existing view. The application object must be an AppClass, since this cast is unchecked.
        val appClass = activity?.application as AppClass
        val settingsDataRepository = appClass.settingsDataRepository
        val locationDataRepository = appClass.locationDataRepository

        presenterModel = SettingsPresenterModel(this, settingsDataRepository, childFragmentManager, locationDataRepository)
                .apply { startPresenting() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter stops here, but the reference is kept until onDestroy.
        presenterModel?.stopPresenting()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The location model is created on attach, before any view exists, so its observer is
        // registered before any location fetch can start.
        listenToLocationChanges(context)
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * request.
     */
    private val REQUEST_LOCATION_CODE = 99
    override fun onDestroy() {
        super.onDestroy()
        coroutinesJob.cancel()
        // Clearing the reference turns every later presenterModel?. call into a no-op.
        presenterModel = null
    }

    internal lateinit var locationModel: CurrentLocationModel
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_LOCATION_CODE -> {
                // The grant array is empty when the request is interrupted, so that case counts as
                // a denial. On denial the dialog's button asks again, so the prompt repeats until
                // the permission is granted or the dialog is dismissed.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGettingLocation()
                } else {
                    alert(getString(R.string.location_permission_missing_error_message)) {
                        positiveButton("I understand") { requestPermissionToFetchLocation() }
                    }.show()
                }
                return
            }
        }
    }

    /**
     * Three cases: already granted, so fetch; denied before, so explain first with a dialog;
     * otherwise request directly.
     */
    override fun checkLocationPermissionThenStartFetching() {
        if (locationPermissionGranted()) {
            // Permission has already been granted
            startGettingLocation()
        } else if (shouldExplainLocationAccessRequest()) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            alert(getString(R.string.location_permission_missing_error_message), RequestPermissionDialog(this)).show()
        } else {
            // Location permission has not been granted yet, request it.
            requestPermissionToFetchLocation()
        }
    }

    internal fun requestPermissionToFetchLocation() {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_CODE)
    }

    private fun startGettingLocation() {
        locationModel.tryToGetApproximateLocation()
    }
    private fun listenToLocationChanges(context: Context?) {
        context?.let {
            locationModel = CurrentLocationModel(it)
            locationModel.currentLocation.observe(this, Observer {
                // Only three statuses are handled: SUCCESS saves the location, PERMISSION_MISSING
                // shows a generic alert and LOCATION_MISSING shows the model's own message; any
                // other status or a null value is ignored.
                if (it?.status == ResourceStatus.SUCCESS) {
                    saveUserLocation(it)
                } else if (it?.status == ResourceStatus.PERMISSION_MISSING) {
                    alert(getString(R.string.location_permission_missing_error_message)).show()
                } else if (it?.status == ResourceStatus.LOCATION_MISSING) {
                    alert(it.message).show()
                }
            })
        }
    }

    private fun saveUserLocation(it: Resource<Location>) {
        // A successful resource with no Location inside is dropped silently, so the presenter gets
        // no callback.
        if (it.resource != null) {
            presenterModel?.locationFetched(it.resource)
        }
    }


    private fun shouldExplainLocationAccessRequest(): Boolean {
        // True only after an earlier denial where the user did not choose "Don't ask again".
        return ActivityCompat.shouldShowRequestPermissionRationale(activity as Activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun locationPermissionGranted(): Boolean {
        // Compares against PERMISSION_GRANTED, so any other result, including a denied one, counts
        // as not granted.
        return ContextCompat.checkSelfPermission(activity as Context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Nullable so that view callbacks arriving after onDestroy safely do nothing.
     */
    internal var presenterModel: SettingsViewPresenter? = null
    override fun scheduleNotifications(userSettings: UserSettings) {
        NotificationsScheduler.scheduleNotifications(activity?.applicationContext, userSettings)
    }

    @Throws(IOException::class)
    override fun getCityNameFromCoordinates(lat: Double, lon: Double) {
        // The locale decides the language of the returned address fields.
        val geocoder = Geocoder(activity, Locale.getDefault())

        // At most one result is asked for; an IOException from the geocoder reaches the caller, as
        // the @Throws annotation declares.
        val addresses: List<Address> = geocoder.getFromLocation(lat, lon, 1)

        // If there are no matches, the presenter receives no callback at all.
        if (addresses.size > 0) {
            presenterModel?.cityNameDecoded(addresses[0])
        }
    }

    override fun confirmCountryCorrect(countryName: String) {
        // The country name appears in the question and is also handed to the dialog, so a
        // confirmation can act on that exact value.
        alert("Is this your country: $countryName?", CountryConfirmDialog(this, countryName)).show()
    }

    override fun confirmCityCorrect(cityName: String) {
        alert("Is this your city: $cityName?", CityConfirmDialog(this, cityName)).show()
    }


    /**
     * Each accessor looks the widget up by id on every access and dereferences view with !!, so
     * calling one before onCreateView or after onDestroyView throws.
     */
    override val workStartsAtValueTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsWorkStartsAtValueTextView)
    override val workStartsAtTitleTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsWorkStartsAtTextView)

    override val workEndsAtTitleTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsWorkEndsAtTextView)
    override val workEndsAtValueTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsWorkEndsAtValueTextView)

    override val rideDurationTitleTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsRideDurationTextView)
    override val rideDurationValueTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsRideDurationValueTextView)

    override val userCityNameValueTextView: TextView
        get() = view!!.findViewById<TextView>(R.id.fragmentSettingsLocationValueTextView)
    /**
     * This one also asserts the lookup result is non-null, so a layout without this id throws
     * here.
     */
    override val refreshLocationImageView: ImageView
        get() = view!!.findViewById<ImageView>(R.id.fragmentSettingsRefreshLocationButton)!!

    private val coroutinesJob = Job()
}
