package com.prisaren.greentowork.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

/**
 * Hands a fired rain-alert alarm, with its extras, to NotificationsPublisher as enqueued work.
 */
class NotificationsAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        JobIntentService.enqueueWork(context, NotificationsPublisher::class.java, 200, intent)
    }
}
