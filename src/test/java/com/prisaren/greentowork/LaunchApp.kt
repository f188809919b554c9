/*
 * Walks the chain of activities the app opens by itself, one screen per loop. Each loop takes an
 * intent, resolving its component when the intent names none, and builds and resumes the activity.
 * It then gives the main looper time to settle and records the screen. The next step follows an
 * activity started for result before a plain started one. When the launched activity has finished,
 * its result is handed back to the activity that asked for it. The loop ends when an activity
 * starts nothing.
 */
package com.prisaren.greentowork

import android.app.Activity
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.leakcanary.internal.LeakCanaryInternals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import weatherapi.WeatherApiStandIn
import java.io.File

/**
 * The start command: runs the app as a phone would, with Robolectric as its host and the weather
 * API stand-in serving the sample forecast. It launches the launcher activity, then each activity
 * the app asks for, until the app waits for the user; each screen is printed and saved as a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launch() {
        // Installing this provider makes ProcessLifecycleOwner report the app moving to the
        // foreground as on a device start, which the app observes.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // Each step pairs the intent with the activity that started it for result, or null; the
        // launcher intent has no asker.
        var next: Pair<Intent, Activity?>? = app.packageManager.getLaunchIntentForPackage(app.packageName)!! to null
        var screen = 0
        while (next != null) {
            val (intent, askedBy) = next
            // Implicit intents are resolved through the package manager, and the !! fails the
            // launch when no activity handles the intent.
            intent.component = intent.component ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo
                    .let { android.content.ComponentName(it.packageName, it.name) }
            // setup runs create, start, resume and makes the window visible, so the decor view has
            // a size when it is drawn.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
            settle()
            show(activity, ++screen)
            // Both queues are popped each round. A started-for-result intent wins, and the
            // activity is kept so its result can be returned later.
            val forResult = shadowOf(activity).nextStartedActivityForResult
            val started = shadowOf(activity).nextStartedActivity
            next = forResult?.let { it.intent to activity } ?: started?.let { it to null }
            // Results go back only when the child has finished and was started for result. A
            // still-open child leaves its asker waiting, as on a device.
            if (activity.isFinishing && askedBy != null) {
                shadowOf(askedBy).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
        }
        println("The app waits for the user.")
        LeakCanaryInternals.installedRefWatcher = null
    }

    /**
     * Fifty rounds of idle plus a 20 ms sleep, about one second, give background work time to post
     * back to the main thread before the screen is captured.
     */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        println("Screen $screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height, which it
        // rejects, when the decor view has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Names files by screen number and class, for example 2-MainActivity.png. mkdirs creates
        // target/screens on the first run.
        val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects visible text depth-first, in child order. Hidden or gone subtrees are skipped
     * whole, and blank TextViews are dropped; buttons are TextViews, so their labels show too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startWeatherApi() {
            // The path is relative, so the command must run from the directory that holds
            // stubs/weatherapi.
            val server = WeatherApiStandIn.start(0, File("stubs/weatherapi/sample-forecast.csv"))
            System.setProperty("weather.api.url", "http://127.0.0.1:${server.address.port}/")
        }
    }
}
