/*
 * Handles queued work by loading the stored weather data and settings, computing rain chances with
 * RainAlertChecker, and posting a notification from NotificationsBuilder that opens MainActivity.
 * The TO_WORK_KEY extra, which NotificationsScheduler sets, chooses between a morning message with
 * both trips and an evening message with only the trip home.
 */
package com.prisaren.greentowork.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import com.prisaren.greentowork.R
import com.prisaren.greentowork.storage.RainAlertChecker
import com.prisaren.greentowork.storage.RainAlertSettings
import com.prisaren.greentowork.ui.activities.MainActivity
import kotlinx.coroutines.experimental.runBlocking
import java.util.Calendar

class NotificationsPublisher : JobIntentService()
{
    companion object
    {
        // A missing extra reads as false, so an intent without this key produces the after-work
        // message.
        val TO_WORK_KEY = "to_work_key"
    }

    override fun onHandleWork(intent : Intent)
    {
        // The cast needs the application class to be AppClass; any other application class throws
        // here.
        val ac : AppClass = application as AppClass
        val settingsDataRepository = ac.settingsDataRepository
        val weatherDataRepository = ac.weatherDataRepository

        val toWorkNotification = intent.getBooleanExtra(TO_WORK_KEY, false)
        val now = Calendar.getInstance()
        // onHandleWork already runs on a background thread, so blocking until the suspend calls
        // finish holds up only this job.
        runBlocking{
            val data = weatherDataRepository.retrieve()
            // The state is restored before the fields below are read, so the settings come from
            // storage.
            settingsDataRepository.restoreState()
            val settings =
                RainAlertSettings(settingsDataRepository.workStartHour,
                    now.get(Calendar.DAY_OF_MONTH),
                    settingsDataRepository.rideDurationInMinutes,
                    settingsDataRepository.workEndHour)

            val rainAlertInfo = RainAlertChecker.getRainAlertInfo(settings, data)
            val message = if(toWorkNotification)
            {
                "Next hour ${rainAlertInfo.rainChanceToDestination}% chance, After work ${rainAlertInfo.rainChanceFromDestination}% chance"

            }
            else
            {
                "Next hour ${rainAlertInfo.rainChanceFromDestination}% chance"
            }

            val mainIntent = Intent(this@NotificationsPublisher, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // With flags 0, an existing PendingIntent with request code 10 and an equal intent is
            // reused instead of being replaced.
            val pendingIntent = PendingIntent.getActivity(this@NotificationsPublisher, 10, mainIntent, 0)

            val notificationSettings = NotificationSettings("GreenToWork weather alert",
                                                            message,
                                                            R.drawable.weather_clouds,
                                                            pendingIntent)

            val notification = NotificationsBuilder.build(this@NotificationsPublisher, notificationSettings)


            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 1 makes each new alert replace the one still showing instead of
            // stacking.
            manager.notify(1, notification)
        }
    }
}
