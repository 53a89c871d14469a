/*
 * Holds composable lambdas as single shared values: three draw nothing for Row, plain and Column
 * slots, and four each show one fixed text in a RowScope slot.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SignalDetailScreenLabels {
    /**
     * Has an empty body, so it fills a RowScope content slot that must stay blank.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {
    }

    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {
    }

    internal val endAlertLabel: @Composable RowScope.() -> Unit = {
        Text("I'm safe \u2014 end this alert")
    }

    internal val canHelpLabel: @Composable RowScope.() -> Unit = {
        Text("I can help")
    }

    internal val arrivedLabel: @Composable RowScope.() -> Unit = {
        Text("I've arrived")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
