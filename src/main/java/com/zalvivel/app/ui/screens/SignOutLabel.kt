/*
 * Supplies RowScope content that draws a gray "Sign out" caption in small body type, styled the
 * same as the blocked-people label.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val signOutLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Sign out",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
