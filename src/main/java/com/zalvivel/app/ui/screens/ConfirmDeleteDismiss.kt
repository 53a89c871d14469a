/*
 * Dismiss callback that closes the delete-account confirmation by setting its shared state flag to
 * false.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteDismiss(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
