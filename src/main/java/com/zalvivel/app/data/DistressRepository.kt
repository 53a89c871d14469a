package com.zalvivel.app.data

/**
 * Stored documents live under this name, so renaming it hides existing signals.
 */
private const val COLLECTION = "distress_signals"
private const val RESPONDERS_SUBCOLLECTION = "responders"
