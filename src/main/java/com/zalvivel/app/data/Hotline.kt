package com.zalvivel.app.data

/** Hotline contact: number to call, number to text and an optional text body. */
data class Hotline(
    val call: String?,
    val text: String?,
    val textBody: String? = null
)
