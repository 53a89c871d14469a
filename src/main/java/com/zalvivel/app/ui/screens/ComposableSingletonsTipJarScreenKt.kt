package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels, each created once with the object and shared by all callers.
 */
internal object ComposableSingletonsTipJarScreenKt {
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("Leave a tip")
    }

    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
