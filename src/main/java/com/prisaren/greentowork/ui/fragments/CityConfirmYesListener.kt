/*
 * On yes, hands the dialog's city name to the presenter model, and does nothing while that model
 * is null.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

class CityConfirmYesListener(internal val confirm: CityConfirmDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        confirm.settings.presenterModel?.cityNameConfirmed(confirm.cityName)
    }

}
