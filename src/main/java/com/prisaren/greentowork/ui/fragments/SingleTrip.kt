/*
 * Mutable record of one trip: start time, duration, two-way flag, location and date.
 */
package com.prisaren.greentowork.ui.fragments

import java.util.Calendar

data class SingleTrip(var startTime : Calendar, var duration : Int, var twoWayTrip: Boolean, var location : String, var date : Calendar)
