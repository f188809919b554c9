package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class CityConfirmDialog(internal val settings: FragmentSettings, cityName: String) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    internal val cityName: String

    init {
        this.cityName = cityName
    }

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.positiveButton(android.R.string.yes, CityConfirmYesListener(this))
        alert.negativeButton(android.R.string.no, CityConfirmNoListener(this))

    }
}
