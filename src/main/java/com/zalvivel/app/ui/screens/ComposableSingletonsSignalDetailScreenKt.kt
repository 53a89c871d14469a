package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once with the object, so every caller reuses the same instance.
 */
internal object ComposableSingletonsSignalDetailScreenKt {
    /**
     * Empty bodies here and below: invoking them emits nothing.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {
    }

    internal val lambda2: @Composable () -> Unit = {
    }

    internal val lambda3: @Composable ColumnScope.() -> Unit = {
    }

    internal val lambda4: @Composable RowScope.() -> Unit = {
        Text("I'm safe \u2014 end this alert")
    }

    internal val lambda5: @Composable RowScope.() -> Unit = {
        Text("I can help")
    }

    internal val lambda6: @Composable RowScope.() -> Unit = {
        Text("I've arrived")
    }

    internal val lambda7: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
