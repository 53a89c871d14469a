// Stand-in for Firebase Authentication's credentials (part of the sign-in service stand-in in
// FirebaseAuth.kt): a Google credential carries the Google ID token to sign in with.
package com.google.firebase.auth

open class AuthCredential internal constructor(internal val idToken: String?)

/** A phone-number credential; phone sign-in is not offered, so it carries no ID token. */
class PhoneAuthCredential internal constructor() : AuthCredential(null)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
