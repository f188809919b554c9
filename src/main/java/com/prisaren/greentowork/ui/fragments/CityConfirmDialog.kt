/*
 * Configures an Anko alert as a yes/no city confirmation, passing itself to each button listener
 * so they can read the settings and the city name.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class CityConfirmDialog(internal val settings: FragmentSettings, internal val cityName: String) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.positiveButton(android.R.string.yes, CityConfirmYesListener(this))
        alert.negativeButton(android.R.string.no, CityConfirmNoListener(this))

    }
}
