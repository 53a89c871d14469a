/*
 * Supplies RowScope content showing the Cash App support caption in small body type, with no color
 * set, so the color comes from the style or the surrounding content.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val cashAppSupportLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Support SOS Beacon ♥ (Cash App)",
                style = MaterialTheme.typography.bodySmall
            )
        }
