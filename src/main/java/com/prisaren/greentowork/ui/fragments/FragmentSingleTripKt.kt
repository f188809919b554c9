/*
 * Default single-trip settings, with both Calendar values set to the time these top-level values
 * are first initialised, plus a copy of them used as the current settings.
 */
@file:JvmName("FragmentSingleTripKt")

package com.prisaren.greentowork.ui.fragments

import java.util.Calendar

val defaultSingleTripSettings = SingleTrip(Calendar.getInstance(),
        30,
        true,
        "Sarajevo",
        Calendar.getInstance())
val currentSingleTripSettings = defaultSingleTripSettings.copy()
