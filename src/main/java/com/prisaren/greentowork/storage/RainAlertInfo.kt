/*
 * Result of the rain check for each leg of the trip.
 */
package com.prisaren.greentowork.storage

data class RainAlertInfo(
    val userWillCatchRainToWork: Boolean,
    val userWillCatchRainFromWork: Boolean,
    val rainChanceToDestination: Int,
    val rainChanceFromDestination: Int
)
