/*
 * When the country is rejected, asks the settings' location model to try getting a precise
 * location instead.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

class CountryConfirmNoListener(internal val confirm: CountryConfirmDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        confirm.settings.locationModel.tryToGetPreciseLocation()
    }
}
