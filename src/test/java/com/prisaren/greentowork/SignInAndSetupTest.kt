/*
 * Tests of the way into the app. With no user, LoginActivity starts the FirebaseUI sign-in for
 * result and shows a toast when it is cancelled. With a signed-in user it opens NewUserActivity
 * while APP_FIRST_SETUP_RUN_KEY is unset, and staying open. Once the key is true it opens
 * MainActivity and finishes. NewUserActivity's button finishes it and sets that key only once a
 * city is stored; without one it shows an alert.
 */
package com.prisaren.greentowork

import android.app.Activity
import android.content.DialogInterface
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.FirebaseAuth
import com.prisaren.greentowork.ui.AppClass
import com.prisaren.greentowork.ui.activities.LoginActivity
import com.prisaren.greentowork.ui.activities.MainActivity
import com.prisaren.greentowork.ui.activities.NewUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignInAndSetupTest : AppTest() {

    @Test
    fun signedOutUserIsAskedToSignInAndToldWhenCancelled() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(SignInActivity.ACTION_SIGN_IN, request.intent.action)
        // A cancelled result with no data is sent back to LoginActivity, which is expected to show
        // the sign_in_cancelled toast.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signedInUserGoesToFirstSetupThenToTheHomeScreen() {
        FirebaseAuth.getInstance().signInLocalUser()
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Routing happens after background work, so the test waits for a started activity before
        // popping it.
        waitUntil { shadowOf(first).peekNextStartedActivity() != null }
        assertEquals(NewUserActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // LoginActivity stays open beneath first setup.
        assertFalse(first.isFinishing)

        // Marks first setup as done, so the second LoginActivity goes straight to the home screen.
        prefs.edit().putBoolean(AppClass.APP_FIRST_SETUP_RUN_KEY, true).commit()
        val second = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { shadowOf(second).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        // Going home finishes LoginActivity.
        assertTrue(second.isFinishing)
    }

    @Test
    fun firstSetupNeedsACityBeforeItFinishes() {
        val activity = Robolectric.buildActivity(NewUserActivity::class.java).setup().get()
        val fab = activity.findViewById<android.view.View>(R.id.fab)

        fab.performClick()
        // With no stored city the tap only shows this alert; dismissing it leaves the activity
        // open and the setup flag false.
        waitUntil { alertMessage() == "Can not proceed without location!" }
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(activity.isFinishing)
        assertFalse(prefs.getBoolean(AppClass.APP_FIRST_SETUP_RUN_KEY, false))

        // The same tap, once a city is stored, finishes setup and sets the flag.
        storeLocation("Sarajevo")
        fab.performClick()
        waitUntil { activity.isFinishing }
        assertTrue(prefs.getBoolean(AppClass.APP_FIRST_SETUP_RUN_KEY, false))
    }
}
