/*
 * Stand-in for Firebase Authentication (not served by any registry here): it only knows whether
 * the local user of this process is signed in. The stand-in sign-in screen signs in, AuthUI signs
 * out.
 */
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInLocalUser() {
        currentUser = FirebaseUser("local-user")
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}
