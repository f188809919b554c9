/*
 * Application subclass that builds the app's shared storage, API client and request scheduler once
 * per process and hands them out through properties. onCreate sets things up in a fixed order: the
 * LeakCanary check, the properties, the process lifecycle observer, the notification channel, the
 * job creator and then the connectivity receiver. As a process lifecycle observer, the class
 * enqueues the sync service from onResume each time the app comes to the foreground. The time
 * settings, weather data and API key repositories are created anew on each read, all backed by one
 * SharedPreferencesStorage, while the location repository, REST client and scheduler are single
 * shared instances.
 */
package com.prisaren.greentowork.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import com.prisaren.greentowork.R
import com.prisaren.greentowork.api.BackgroundJobCreator
import com.prisaren.greentowork.api.ConnectivityChangeReceiver
import com.prisaren.greentowork.api.RetrofitWeatherClientWrapper
import com.prisaren.greentowork.api.SyncSchedulerService
import com.prisaren.greentowork.api.WeatherApiClient
import com.prisaren.greentowork.api.WeatherApiKeysRepository
import com.prisaren.greentowork.api.WeatherApiRequestsScheduler
import com.prisaren.greentowork.models.WeatherApiResponseModel
import com.prisaren.greentowork.storage.FireBaseStorage
import com.prisaren.greentowork.storage.LocationSettingsDataRepository
import com.prisaren.greentowork.storage.SharedPreferencesStorage
import com.prisaren.greentowork.storage.TimeSettingsDataRepository
import com.prisaren.greentowork.storage.WeatherApiKeysRealTimeStorage
import com.prisaren.greentowork.storage.WeatherDataRepository
import com.evernote.android.job.JobManager
import com.squareup.leakcanary.LeakCanary

class AppClass: Application(), LifecycleObserver {

  lateinit var sharedPreferencesStorage: SharedPreferencesStorage
  lateinit var weatherApiClient: WeatherApiClient<WeatherApiResponseModel?>
  lateinit var locationRepository: LocationSettingsDataRepository
  private lateinit var apiRequestScheduler: WeatherApiRequestsScheduler

  override fun onCreate() {
    super.onCreate()
    // In LeakCanary's analyzer process nothing else is set up, so the lateinit fields stay
    // unassigned there.
    if (!initializeLeakCanary()) return
    // Must run before any getter below is read, since reading a lateinit field before it is
    // assigned throws.
    initializeProperties()
    listenForAppLifeCycle()
    registerNotificationsChannel()
    initializeJobCreator()
    registerNetworkListener()
  }

  private fun registerNetworkListener() {
    // Registered on the Application context, so this receiver lives as long as the process and
    // gets the system connectivity change broadcast.
    val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
    registerReceiver(ConnectivityChangeReceiver(), intentFilter)
  }

  private fun initializeJobCreator() {
    // Registers BackgroundJobCreator with the job library singleton, so scheduled jobs can be
    // built from their tags.
    JobManager.create(this)
        .addJobCreator(BackgroundJobCreator())
  }

  private fun registerNotificationsChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      val name = getString(R.string.app_notifications_name)
      val description = getString(R.string.app_notifications_description)
      val importance = NotificationManager.IMPORTANCE_HIGH
      // The channel id comes from a string resource, and notifications posted to this channel must
      // use the same id.
      val channel = NotificationChannel(getString(R.string.notifications_channel_id), name, importance)
      channel.description = description
      channel.enableLights(true)
      channel.lightColor = Color.GREEN
      channel.enableVibration(true)
      channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      notificationManager.createNotificationChannel(channel)
    }
  }

  /**
   * ProcessLifecycleOwner sends ON_RESUME once when the app returns to the foreground, not once
   * for every activity that resumes.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume() {
    // app moved to foreground
    startSyncService()
  }

  private fun listenForAppLifeCycle() {
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  private fun initializeLeakCanary(): Boolean {
    if (LeakCanary.isInAnalyzerProcess(this)) {
      // This process is dedicated to LeakCanary for heap analysis.
      // You should not init your app in this process.
      return false
    }
    LeakCanary.install(this)
    return true
  }

  private fun initializeProperties() {

    // MODE_PRIVATE keeps this file readable only by the app, and this one file backs every
    // repository built here.
    val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    sharedPreferencesStorage = SharedPreferencesStorage(sharedPref)
    locationRepository = LocationSettingsDataRepository(sharedPreferencesStorage)
    weatherApiClient = RetrofitWeatherClientWrapper()
    // The keys are read once at startup and passed to the scheduler together with the local
    // storage and the Firebase-backed storage.
    val weatherApiKeyList = getWeatherApiKeysRepository().getKeysList()
    val realTimeStorage: WeatherApiKeysRealTimeStorage = FireBaseStorage()

    apiRequestScheduler = WeatherApiRequestsScheduler(weatherApiKeyList, sharedPreferencesStorage, realTimeStorage)

  }

  private fun startSyncService() {
    val intent = Intent(this, SyncSchedulerService::class.java)
    // Each return to the foreground enqueues another work item for the sync service.
    SyncSchedulerService.enqueueWork(this, intent)
  }

  /**
   * Gives a new repository on every read, so state is shared only through
   * sharedPreferencesStorage.
   */
  val settingsDataRepository: TimeSettingsDataRepository get() {
    return TimeSettingsDataRepository(sharedPreferencesStorage)
  }

  /**
   * Each read gives a fresh instance whose weatherData stays empty until retrieveSelf is called on
   * it.
   */
  val weatherDataRepository: WeatherDataRepository get() {
    return WeatherDataRepository(sharedPreferencesStorage)
  }

  val RESTClient: WeatherApiClient<WeatherApiResponseModel?> get() {
    return weatherApiClient
  }

  fun getWeatherApiKeysRepository(): WeatherApiKeysRepository {
    return WeatherApiKeysRepository()
  }

  val weatherApiRequestScheduler: WeatherApiRequestsScheduler get() {
    return apiRequestScheduler
  }

  val locationDataRepository: LocationSettingsDataRepository get() {
    return locationRepository
  }

  companion object {
    val APP_FIRST_SETUP_RUN_KEY = "app_first_run_setup"
  }
}
