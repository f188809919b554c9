/*
 * Sets two daily wake-up alarms, one before the ride to work and one before leaving work, each
 * sending a broadcast to NotificationsAlarmReceiver with TO_WORK_KEY set to true or false.
 * Scheduling and cancelling both get their PendingIntents from one helper with the same request
 * codes and intents, which lets cancelNotifications find the alarms set earlier.
 */
package com.prisaren.greentowork.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.prisaren.greentowork.storage.UserSettings
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NotificationsScheduler
{
    // PendingIntent matching ignores extras, so these distinct codes keep the two alarms apart
    // even though both intents target the same receiver.
    val beforeWorkRequestCode = 10
    val afterWorkRequestCode = 20
    val notificationsPaddingTimeMinutes = 20
    // 24 hours is 86,400,000 ms between repeats.
    val notificationsRepeatTime = TimeUnit.HOURS.toMillis(24)

    fun scheduleNotifications(context: Context?, userSettings: UserSettings)
    {
        val notificationTimeToWork = Calendar.getInstance()
        val notificationTimeFromWork = Calendar.getInstance()
        val now = Calendar.getInstance()

        // Only the hour and minute are set, so seconds and milliseconds keep the values from the
        // moment of the call.
        notificationTimeToWork.set(Calendar.HOUR_OF_DAY, userSettings.workStartHour)
        notificationTimeToWork.set(Calendar.MINUTE, userSettings.workStartMinute)
        // Example: start 9:00, ride 30 min, padding 20 gives 9:00 − 50 min = 8:10.
        notificationTimeToWork.add(Calendar.MINUTE, (userSettings.rideDurationMinutes + notificationsPaddingTimeMinutes) * -1)

        // Time already passed today, so the first alarm fires tomorrow
        if(notificationTimeToWork < now)
        {
            notificationTimeToWork.add(Calendar.HOUR, 24)
        }

        notificationTimeFromWork.set(Calendar.HOUR_OF_DAY, userSettings.workEndHour)
        notificationTimeFromWork.set(Calendar.MINUTE, userSettings.workEndMinute)
        // The ride time is not subtracted here. For example, an end at 17:00 gives an alert at
        // 16:40.
        notificationTimeFromWork.add(Calendar.MINUTE, notificationsPaddingTimeMinutes * -1)

        if(notificationTimeFromWork < now)
        {
            notificationTimeFromWork.add(Calendar.HOUR, 24)
        }

        val (toWorkIntent, fromWorkIntent) = getPendingIntentsForNotifications(context)

        // A null context makes this cast throw, so callers must pass a real context.
        val manager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps; since Android 4.4,
        // repeating alarms are inexact and may drift.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, notificationTimeToWork.timeInMillis, notificationsRepeatTime, toWorkIntent)
        manager.setRepeating(AlarmManager.RTC_WAKEUP, notificationTimeFromWork.timeInMillis, notificationsRepeatTime, fromWorkIntent)
    }

    fun cancelNotifications(context: Context?)
    {
        val manager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val (toWorkIntent, fromWorkIntent) =  getPendingIntentsForNotifications(context)
        manager.cancel(toWorkIntent)
        manager.cancel(fromWorkIntent)
    }

    private fun getPendingIntentsForNotifications(context: Context?): Pair<PendingIntent, PendingIntent>
    {
        val toWorkIntent = Intent(context, NotificationsAlarmReceiver::class.java)
        val fromWorkIntent = Intent(context, NotificationsAlarmReceiver::class.java)

        toWorkIntent.putExtra(NotificationsPublisher.TO_WORK_KEY, true)
        fromWorkIntent.putExtra(NotificationsPublisher.TO_WORK_KEY, false)

        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with this code and intent.
        // AlarmManager.cancel matches alarms by an equal intent, so the new object still removes
        // the old alarm.
        val toWorkpendingIntent = PendingIntent.getBroadcast(context, beforeWorkRequestCode, toWorkIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val fromWorkpendingIntent = PendingIntent.getBroadcast(context, afterWorkRequestCode, fromWorkIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        return Pair(toWorkpendingIntent, fromWorkpendingIntent)
    }
}
