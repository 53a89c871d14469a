/*
 * Dismiss callback that hides the sign-out confirmation by resetting its shared state flag to
 * false.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmSignOutDismiss(private val confirmSignOut: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmSignOut.value = false
    }
}
