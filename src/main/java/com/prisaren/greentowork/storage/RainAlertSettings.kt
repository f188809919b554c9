package com.prisaren.greentowork.storage

//Data containing information about next planned trip.
data class RainAlertSettings(
    val startHour: Int,
    val dayOfTheMonth: Int,
    val duration: Int,
    val endHour: Int
)
