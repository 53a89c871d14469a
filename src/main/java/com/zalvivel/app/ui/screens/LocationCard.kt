/*
 * Shows a card for a given location: the distance from the user's own position, the coordinates,
 * and a button that opens the location in a maps app. The distance comes from
 * DistressRepository.haversineKm only when both own coordinates are non-null; otherwise a fallback
 * text appears. Locale.US keeps the decimal point regardless of the device language.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvivel.app.data.DistressRepository
import com.zalvivel.app.notify.Notifier
import java.util.Locale

@Composable
fun LocationCard(lat: Double, lng: Double, label: String, myLat: Double?, myLng: Double?) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text column fill the remaining width, so the button keeps its
            // natural size at the right.
            Column(Modifier.weight(1f)) {
                val distTxt = if (myLat != null && myLng != null) {
                    val km = DistressRepository.haversineKm(myLat, myLng, lat, lng)
                    // Below 1 km the distance is shown in whole metres, truncated, so 0.4567 km
                    // gives "About 456 m from you", while 12.34 km gives "About 12.3 km from you".
                    if (km < 1.0) "About %d m from you".format(Locale.US, (km * 1000).toInt())
                    else "About %.1f km from you".format(Locale.US, km)
                } else {
                    "Distance unknown (your location isn't available)"
                }
                Text(distTxt, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "%.5f, %.5f".format(Locale.US, lat, lng),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The context captured at composition is used here to start the maps intent.
            Button(onClick = {
                // Failures to launch a maps app are ignored
                runCatching { ctx.startActivity(Notifier.mapsIntent(lat, lng, label)) }
            }) { Text("Open in maps") }
        }
    }
}
