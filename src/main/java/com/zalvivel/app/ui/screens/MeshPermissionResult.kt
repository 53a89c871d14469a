/*
 * Callback that starts or stops the mesh service when a boolean result arrives. On true it starts
 * the service only if the permissions are already held. Otherwise it marks the mesh as wanted and
 * opens the permission prompt.
 */
package com.zalvivel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.accompanist.permissions.MultiplePermissionsState
import com.zalvivel.app.mesh.MeshService

internal class MeshPermissionResult(
    private val context: Context,
    private val meshPermissions: MultiplePermissionsState,
    private val meshWanted: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            if (MeshService.hasPermissions(context)) {
                MeshService.start(context)
            } else {
                // Set before the prompt opens, because the service has not started yet.
                meshWanted.value = true
                meshPermissions.launchMultiplePermissionRequest()
            }
        } else {
            MeshService.stop(context)
        }
    }
}
