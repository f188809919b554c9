/*
 * On OK, starts logout through the settings held by the confirming dialog.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

class OptionsConfirmYesListener(internal val confirm: OptionsConfirmDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        confirm.settings.doLogout()
    }

}
