/*
 * Supplies RowScope content with a plain "View nearby alerts" caption in default text styling.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val viewNearbyAlertsLabel: @Composable RowScope.() -> Unit = {
            Text("View nearby alerts")
        }
