/*
 * Configures an Anko alert with one positive button that, when pressed, asks the settings to
 * request location permission.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class RequestPermissionDialog(internal val settings: FragmentSettings) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.positiveButton("Allow access", RequestPermissionYesListener(this))
    }

}
