package com.zalvivel.app.ui.screens

import androidx.navigation.NavHostController
import com.zalvivel.app.data.DistressSignal

/**
 * Opens the signal detail screen for a specific signal.
 */
internal class OpenSignalDetailAction(
    private val navController: NavHostController,
    private val signal: DistressSignal,
) : () -> Unit {
    /**
     * The id goes into the route unchanged, with no encoding.
     */
    override fun invoke() { navController.navigate("signal_detail/${signal.id}") }
}
