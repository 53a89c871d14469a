/*
 * Confirm callback for sign-out that hides the dialog first, then signs out in a coroutine and
 * goes to sign-in.
 */
package com.zalvivel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zalvivel.app.auth.GoogleSignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignOutAction(
    private val scope: CoroutineScope,
    private val confirmSignOut: MutableState<Boolean>,
    private val context: Context,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Cleared before the launch, so the dialog closes without waiting for sign-out to finish.
        confirmSignOut.value = false
        scope.launch {
            GoogleSignIn.signOut(context)
            // Clear the whole back stack before returning to sign-in
            navController.navigate("phone_auth") { popUpTo(0) }
        }
    }
}
