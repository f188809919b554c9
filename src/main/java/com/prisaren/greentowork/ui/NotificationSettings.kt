/*
 * Holds the text, icon and tap intent used to build one notification.
 */
package com.prisaren.greentowork.ui

import android.app.PendingIntent

data class NotificationSettings(val title: String, val message: String, val iconResourceId: Int,
  val intent: PendingIntent)
