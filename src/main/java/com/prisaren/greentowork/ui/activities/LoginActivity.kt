/*
 * Gates the app behind Firebase sign-in: each time the screen resumes, it launches the FirebaseUI
 * sign-in flow if no user is signed in, and otherwise moves the user on. The sign-in result comes
 * back through onActivityResult, where only failures are reported, as toasts. A success is picked
 * up by the onResume that follows, because the user is then signed in. Routing reads the
 * first-setup flag from the shared preferences storage taken from the application object in
 * onCreate, so onCreate must run first.
 */
package com.prisaren.greentowork.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.prisaren.greentowork.R
import com.prisaren.greentowork.storage.SharedPreferencesStorage
import com.prisaren.greentowork.ui.AppClass
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.startActivity

class LoginActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferencesStorage
    private lateinit var appClass: AppClass
    /**
     * Request code that ties the sign-in launch to its result in onActivityResult.
     */
    private val RC_SIGN_IN: Int = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setTitle(R.string.login_screen_title)

        appClass = applicationContext as AppClass
        sharedPreferences = appClass.sharedPreferencesStorage
    }

    override fun onResume() {
        super.onResume()

        // Both calls check the sign-in state themselves, so only one of them acts: a signed-out
        // user gets the sign-in flow, and a signed-in user is routed onward.
        startSignInActivityIfNotLoggedIn()

        showNewUserScreenOrMainActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            parseSignInResponse(data, resultCode)
        }

    }

    private fun startSignInActivityIfNotLoggedIn() {
        if (!userIsSignedIn()) {
            // Choose authentication providers
            val providers: List<AuthUI.IdpConfig> = listOf(AuthUI.IdpConfig.GoogleBuilder().build(),
                    AuthUI.IdpConfig.EmailBuilder().build())

            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setIsSmartLockEnabled(true)
                            .setAvailableProviders(providers)
                            .build(),
                    RC_SIGN_IN)
        }
    }

    private fun parseSignInResponse(data: Intent?, resultCode: Int) {
        val response: IdpResponse? = IdpResponse.fromResultIntent(data)

        // A successful result needs no handling here. A cancelled flow leaves no response, and
        // error codes other than no network or unknown show nothing.
        if (resultCode != Activity.RESULT_OK) {
            if (response == null) {
                showSnackbar(R.string.sign_in_cancelled)
            }
            else {
                if (response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                    showSnackbar(R.string.no_internet_connection)
                } else {
                    if (response.error?.errorCode == ErrorCodes.UNKNOWN_ERROR) {
                        showSnackbar(R.string.unknown_error)
                    }
                }
            }
        }

    }

    private fun userIsSignedIn(): Boolean {
        val auth:FirebaseAuth = FirebaseAuth.getInstance()

        return auth.currentUser != null
    }

    private fun showNewUserScreenOrMainActivity() {
        if (userIsSignedIn()) {
            launch {
                val firstSetupRun = sharedPreferences.getBooleanValue(AppClass.APP_FIRST_SETUP_RUN_KEY, false)

                // A missing flag reads as false, so a fresh install goes to NewUserActivity. That
                // path keeps this screen open, unlike goToMainActivity.
                if (!firstSetupRun){
                    startActivity<NewUserActivity>()
                }
                else {
                    goToMainActivity()
                }
            }
        }
    }

    private fun goToMainActivity() {
        startActivity<MainActivity>()
        // Finishing removes this screen so that Back from MainActivity does not return to it.
        finish()
    }

    private fun showSnackbar(messageResourceId: Int) {
        val message = getString(messageResourceId)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

}
