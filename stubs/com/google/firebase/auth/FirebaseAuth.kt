// Stand-in for Firebase Authentication (a sign-in service, not served): the members the app calls.
// A user exists only after signInWithCredential with the Google ID token that the app's own
// GoogleSignIn got; the uid is the token's "sub" and the claims are the token's payload claims.
// The signed-in user is process-wide state, cleared by signOut (and by delete).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        internal set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = runCatching {
        val user = FirebaseUser(IdToken.parse(credential))
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }.getOrElse { Tasks.forException(it as? Exception ?: RuntimeException(it)) }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

/** Thrown by sensitive calls (delete) when the last sign-in is older than five minutes. */
class FirebaseAuthRecentLoginRequiredException(message: String) : FirebaseException(message)
