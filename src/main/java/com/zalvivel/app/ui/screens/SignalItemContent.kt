/*
 * Renders one row of the signals list: it takes the signal at index i, then hands
 * SignalSummaryCard an action opening that signal's detail and one adding ids to the shared
 * blocked set.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zalvivel.app.data.DistressSignal

/**
 * Item content for the signals LazyColumn.
 */
internal class SignalItemContent(
    private val items: List<DistressSignal>,
    private val navController: NavHostController,
    private val blocked: MutableState<Set<String>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val signal = items[i]
        val onOpen = OpenSignalDetailAction(navController, signal)
        // Remembered without keys, so each recomposition of this row reuses the first adder
        // instance.
        val onBlock: (String) -> Unit = remember { BlockedIdAdderAlt(blocked) }
        SignalSummaryCard(signal = signal, onOpen = onOpen, onBlocked = onBlock)
    }
}
