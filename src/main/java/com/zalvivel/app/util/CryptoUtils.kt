package com.zalvivel.app.util

import java.security.MessageDigest

/** SHA-256 hex of the UTF-8 bytes of [input]. */
fun sha256Hex(input: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(input.toByteArray(Charsets.UTF_8))
    // Two lowercase hex digits per byte, giving 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
}
