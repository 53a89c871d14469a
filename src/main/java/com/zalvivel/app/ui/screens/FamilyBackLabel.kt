/*
 * Supplies RowScope content with a plain "Back" caption, using default text style and color.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val familyBackLabel: @Composable RowScope.() -> Unit = {
                Text("Back")
            }
