// Stand-in for Firebase Authentication's signed-in user (part of the sign-in service stand-in in
// FirebaseAuth.kt): uid and claims read from the Google ID token it signed in with.
package com.google.firebase.auth

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64

class FirebaseUser internal constructor(private var token: IdToken) {
    val uid: String get() = token.sub
    private var lastSignInAt = SystemClock.elapsedRealtime()

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(token.claims))

    /** Needs a sign-in or re-authentication within the last five minutes, like the service. */
    fun delete(): Task<Void> {
        if (SystemClock.elapsedRealtime() - lastSignInAt > RECENT_LOGIN_MILLIS) {
            return Tasks.forException(
                FirebaseAuthRecentLoginRequiredException("This operation requires recent authentication."),
            )
        }
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser === this) auth.currentUser = null
        return Tasks.forResult(null)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> = runCatching {
        val fresh = IdToken.parse(credential)
        require(fresh.sub == uid) { "The credential belongs to a different account." }
        token = fresh
        lastSignInAt = SystemClock.elapsedRealtime()
        Tasks.forResult<Void>(null)
    }.getOrElse { Tasks.forException(it as? Exception ?: RuntimeException(it)) }

    private companion object {
        const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
    }
}

class GetTokenResult internal constructor(val claims: Map<String, Any>)

/** A JWT-shaped ID token (header.payload.signature, base64url): its payload claims. */
internal class IdToken(val claims: Map<String, Any>) {
    val sub: String get() = claims["sub"] as String

    companion object {
        fun parse(credential: AuthCredential): IdToken {
            val raw = requireNotNull(credential.idToken) { "The credential has no ID token." }
            val parts = raw.split('.')
            require(parts.size == 3) { "The ID token is malformed." }
            val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
            val claims = payload.keys().asSequence().associateWith { payload.get(it) }
            require((claims["sub"] as? String).orEmpty().isNotEmpty()) { "The ID token has no subject." }
            return IdToken(claims)
        }
    }
}
