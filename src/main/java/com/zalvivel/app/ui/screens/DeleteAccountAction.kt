/*
 * Confirm callback that deletes the account in a coroutine and reports progress through a shared
 * deleting flag. On success it goes to the sign-in route with the back stack cleared; on failure
 * it stores a message in the shared error state. Both paths close the confirmation dialog.
 */
package com.zalvivel.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zalvivel.app.data.AccountDeletion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAccountAction(
    private val scope: CoroutineScope,
    private val deleting: MutableState<Boolean>,
    private val context: Context,
    private val navController: NavHostController,
    private val confirmDelete: MutableState<Boolean>,
    private val deleteError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so the button label switches at once.
        deleting.value = true
        scope.launch {
            try {
                // The cast sits inside the try, so a context that is not an Activity ends in the
                // catch block below.
                AccountDeletion.deleteEverything(context as Activity)
                confirmDelete.value = false
                // Clear the whole back stack before returning to sign-in
                navController.navigate("phone_auth") { popUpTo(0) }
            } catch (e: Exception) {
                // If e.message is null, the string template writes the word null.
                deleteError.value = "Couldn't finish deleting: ${e.message}. Try again, or sign out and back in first."
                confirmDelete.value = false
            }
        }
    }
}
