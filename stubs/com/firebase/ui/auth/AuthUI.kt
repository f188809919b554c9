/*
 * Stand-in for FirebaseUI Auth (not served by any registry here). The sign-in intent opens the
 * stand-in SignInActivity; signing out hands back a completed Task from play-services-tasks.
 */
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    class IdpConfig private constructor() {
        class GoogleBuilder {
            fun build() = IdpConfig()
        }

        class EmailBuilder {
            fun build() = IdpConfig()
        }
    }

    class SignInIntentBuilder internal constructor() {
        fun setIsSmartLockEnabled(enabled: Boolean) = this

        fun setAvailableProviders(providers: List<IdpConfig>) = this

        fun build() = Intent(SignInActivity.ACTION_SIGN_IN)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = AuthUI()

        fun getInstance() = instance
    }
}

object ErrorCodes {
    const val UNKNOWN_ERROR = 0
    const val NO_NETWORK = 1
}

class FirebaseUiException(val errorCode: Int) : Exception()

class IdpResponse private constructor(val error: FirebaseUiException?) {
    companion object {
        /** A finished sign-in gives a response; a cancelled one leaves no data, so null. */
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? =
                if (resultIntent?.getBooleanExtra(SignInActivity.EXTRA_SIGNED_IN, false) == true) IdpResponse(null) else null
    }
}
