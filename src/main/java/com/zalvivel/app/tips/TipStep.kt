/*
 * Holds one ledger decision: whether to consume, plus an optional message.
 */
package com.zalvivel.app.tips

data class TipStep(val consume: Boolean, val message: String?)
