/*
 * Configures an Anko alert whose OK button starts logout through the settings, while Cancel does
 * nothing beyond the dialog's own dismissal.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class OptionsConfirmDialog(internal val settings: FragmentSettings) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.positiveButton(android.R.string.ok, OptionsConfirmYesListener(this))
        alert.negativeButton(android.R.string.cancel, OptionsCancelListener)

    }
}
