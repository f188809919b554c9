/*
 * Configures an Anko alert as a yes/no country confirmation; both listeners receive this dialog so
 * they can reach its settings and its country name.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class CountryConfirmDialog(internal val settings: FragmentSettings, internal val countryName: String) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.positiveButton(android.R.string.yes, CountryConfirmYesListener(this))
        alert.negativeButton(android.R.string.no, CountryConfirmNoListener(this))
    }
}
