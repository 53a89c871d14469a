package com.zalvivel.app.auth

import com.google.firebase.auth.PhoneAuthCredential

sealed class OtpEvent {
    /**
     * Holds the id that is later paired with the user-entered code.
     */
    data class CodeSent(val verificationId: String) : OtpEvent()
    data class Failed(val message: String) : OtpEvent()
    /** Instant verification — credential can be signed in immediately. */
    data class AutoVerified(val credential: PhoneAuthCredential) : OtpEvent()
}
