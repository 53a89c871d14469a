package com.zalvivel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import com.zalvivel.app.mesh.MeshAlert
import com.zalvivel.app.notify.Notifier

/**
 * Opens the alert's location in a maps app; a failure to start the activity is ignored.
 */
internal class OpenMapAction(
    private val scope: ColumnScope,
    private val context: Context,
    private val alert: MeshAlert,
) : () -> Unit {
    override fun invoke() {
        // An alert heard without a location has nothing to show; any failure to start, such as no
        // maps app, is swallowed.
        val lat = alert.lat ?: return
        val lng = alert.lng ?: return
        runCatching { context.startActivity(Notifier.mapsIntent(lat, lng, alert.emergencyType)) }
    }
}
