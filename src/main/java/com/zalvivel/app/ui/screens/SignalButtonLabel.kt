package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label; the text depends on whether the signal is the user's own.
 */
internal class SignalButtonLabel(
    private val isMine: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The user's own alert gets a view-only label; others invite a response.
        Text(if (isMine) "View your alert" else "View & respond")
    }
}
