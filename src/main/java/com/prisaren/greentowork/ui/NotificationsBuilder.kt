/*
 * Turns a NotificationSettings into a Notification on the channel named by a string resource, at
 * high priority and with auto-cancel, so tapping it launches the supplied intent and dismisses the
 * notification.
 */
package com.prisaren.greentowork.ui

import android.app.Notification
import android.content.Context
import android.support.v4.app.NotificationCompat
import com.prisaren.greentowork.R

object NotificationsBuilder
{
    fun build(context: Context, notificationSettings : NotificationSettings): Notification
    {
        // On Android 8 and later, the channel with this id must already be registered, or the
        // notification is not shown.
        val channelId: String = context.getString(R.string.notifications_channel_id)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notificationSettings.iconResourceId)
            .setContentTitle(notificationSettings.title)
            .setContentText(notificationSettings.message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(notificationSettings.intent)
            .setAutoCancel(true)
            .build()
        return notification
    }
}
