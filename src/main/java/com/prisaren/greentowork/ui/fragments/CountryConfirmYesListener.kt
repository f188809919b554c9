/*
 * On yes, reports the country name through the presenter model's cityNameConfirmed, and skips the
 * call while that model is null.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

class CountryConfirmYesListener(internal val confirm: CountryConfirmDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        confirm.settings.presenterModel?.cityNameConfirmed(confirm.countryName)
    }

}
