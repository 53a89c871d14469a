/*
 * Supplies row content that draws a gray "Blocked people" caption in small body type; its RowScope
 * receiver fits slots like a Material 3 Button's content.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val blockedPeopleLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Blocked people",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
