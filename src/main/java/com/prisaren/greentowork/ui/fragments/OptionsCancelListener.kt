package com.prisaren.greentowork.ui.fragments

import android.content.DialogInterface

// Cancelling only closes the dialog
object OptionsCancelListener : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {}
}
