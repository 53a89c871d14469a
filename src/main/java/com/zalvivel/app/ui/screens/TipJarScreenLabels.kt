/*
 * Holds two fixed text labels as RowScope composable lambdas, each one shared instance that any
 * caller in the package reuses.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TipJarScreenLabels {
    internal val leaveTipLabel: @Composable RowScope.() -> Unit = {
        Text("Leave a tip")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
