/*
 * Stand-in for kotlinx.coroutines.experimental.android.UI: the main thread, handed on to the current
 * kotlinx-coroutines-android.
 */
package kotlinx.coroutines.experimental.android

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val UI: CoroutineDispatcher = Dispatchers.Main
