/*
 * Button content that reads the shared deleting flag, so the label recomposes and switches text
 * whenever that flag changes.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class DeleteButtonLabel(private val deleting: MutableState<Boolean>) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(if (deleting.value) "Deleting…" else "Delete forever", color = Color(0xFFD32F2F))
    }
}
