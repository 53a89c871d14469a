/*
 * Supplies RowScope content with a plain "Join family" caption in default text styling.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val joinFamilyLabel: @Composable RowScope.() -> Unit = {
                Text("Join family")
            }
