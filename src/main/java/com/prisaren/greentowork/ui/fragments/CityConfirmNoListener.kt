/*
 * When the city is rejected, asks the settings' location model to try getting a precise location
 * instead.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

class CityConfirmNoListener(internal val confirm: CityConfirmDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        confirm.settings.locationModel.tryToGetPreciseLocation()
    }

}
