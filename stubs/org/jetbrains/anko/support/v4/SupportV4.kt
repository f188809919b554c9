/*
 * Stand-in for Anko's support-fragment helpers that the app calls; each hands on to the ones on
 * the fragment's activity.
 */
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.DialogInterface
import android.support.v4.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor

fun Fragment.alert(message: CharSequence, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
        activity!!.alert(message, init)

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor(activity!!, T::class.java, params))
