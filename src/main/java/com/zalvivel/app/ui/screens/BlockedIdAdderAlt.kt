package com.zalvivel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Adds an id to the blocked set (passed to SignalSummaryCard).
 */
internal class BlockedIdAdderAlt(
    private val blocked: MutableState<Set<String>>,
) : (String) -> Unit {
    /**
     * Assigns a new set instead of mutating; duplicate ids collapse.
     */
    override fun invoke(uid: String) { blocked.value = blocked.value + uid }
}
