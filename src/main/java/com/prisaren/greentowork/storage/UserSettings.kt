/*
 * An immutable snapshot of work start and end times and the ride duration in minutes.
 */
package com.prisaren.greentowork.storage

data class UserSettings(
    val workStartHour: Int,
    val workStartMinute: Int,
    val workEndHour: Int,
    val workEndMinute: Int,
    val rideDurationMinutes: Int,
)
