/*
 * Stand-in sign-in screen for FirebaseUI Auth: one button signs in the local user and returns
 * RESULT_OK; Back returns RESULT_CANCELED with no data.
 */
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth

class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)
        layout.addView(TextView(this).apply { text = "Sign in to continue" })
        layout.addView(Button(this).apply {
            text = "Sign in"
            setOnClickListener {
                // Unlike FirebaseUI, which offers the configured providers, this screen skips any
                // provider choice and signs in one fixed local user.
                FirebaseAuth.getInstance().signInLocalUser()
                setResult(RESULT_OK, Intent().putExtra(EXTRA_SIGNED_IN, true))
                finish()
            }
        })
        setContentView(layout)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_SIGNED_IN = "signed_in"
    }
}
