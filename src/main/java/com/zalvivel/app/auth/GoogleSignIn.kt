package com.zalvivel.app.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.zalvivel.app.R
import kotlinx.coroutines.tasks.await

/**
 * Google sign-in: Credential Manager's Google account picker gives a Google ID token, which
 * signs in to Firebase Auth.
 */
object GoogleSignIn {

    /** Shows the account picker and signs in; returns the signed-in uid. */
    suspend fun signIn(activity: Activity): String {
        val result = FirebaseAuth.getInstance().signInWithCredential(googleCredential(activity)).await()
        return result.user?.uid ?: error("Sign-in returned no user")
    }

    suspend fun signOut(context: Context) {
        FirebaseAuth.getInstance().signOut()
        // A phone without a credential service must not stop sign-out.
        runCatching { CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest()) }
    }

    /** Picks the account again and refreshes the current user's sign-in (needed before delete). */
    suspend fun reauthenticate(activity: Activity) {
        val user = FirebaseAuth.getInstance().currentUser ?: error("Not signed in")
        user.reauthenticate(googleCredential(activity)).await()
    }

    /** True when the web client id that the Google option needs is set. */
    fun isConfigured(context: Context): Boolean =
        context.getString(R.string.default_web_client_id).isNotBlank()

    private suspend fun googleCredential(activity: Activity): AuthCredential {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(activity.getString(R.string.default_web_client_id))
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = CredentialManager.create(activity).getCredential(activity, request)
        val idToken = GoogleIdTokenCredential.createFrom(response.credential.data).idToken
        return GoogleAuthProvider.getCredential(idToken, null)
    }
}
