/*
 * When access is allowed, asks the settings held by the dialog to request permission to fetch the
 * location.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

class RequestPermissionYesListener(internal val dialog: RequestPermissionDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        dialog.settings.requestPermissionToFetchLocation()
    }
}
