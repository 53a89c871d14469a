/*
 * Renders the tip jar in two forms: a compact card whose button leaves navigation to its caller,
 * and a full screen that controls how long the billing connection stays open. Both collect
 * TipJarBilling's notice flow and recompose when it changes. The screen also collects the offers
 * flow and shows a spinner, a message or a list of purchase buttons. It opens the connection when
 * it enters composition, telling open whether this is a fresh visit. It closes the connection on
 * dispose unless the activity is changing configuration.
 */
package com.zalvivel.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvivel.app.tips.TipJar
import com.zalvivel.app.tips.TipJarBilling

// Compose UI for the tip jar. It calls TipJarBilling and renders the
// offers and notice it exposes.

/**
 * Compact tip-jar card for the Home menu: the note, the line built by
 * [TipJar.homeLine] from [TipJarBilling.notice], and a button that opens
 * the full screen. The button is always shown.
 */
@Composable
fun TipJarCard(onLeaveTip: () -> Unit) {
    // Delegated with by, so reading notice here subscribes the card. Each new notice value
    // recomposes it and runs homeLine again.
    val notice by TipJarBilling.notice.collectAsState()

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Support SOS Beacon", fontWeight = FontWeight.Bold)
            Text(
                "SOS Beacon is free with no ads. If it helped you, you can leave a tip. " +
                    "Tips don't unlock anything.",
                style = MaterialTheme.typography.bodySmall,
            )
            // When homeLine returns null, neither the spacer nor the gray line is emitted, so no
            // blank gap is left above the button.
            TipJar.homeLine(notice)?.let { line ->
                Spacer(Modifier.height(4.dp))
                Text(line, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onLeaveTip) { Text("Leave a tip") }
        }
    }
}

@Composable
fun TipJarScreen(navController: NavHostController) {
    // The casts below treat this context as an Activity. If it is not one, the cast yields null:
    // offer taps then do nothing, and the dispose check sees null != true and closes.
    val context = LocalContext.current
    // Read through value in the when below. Binding it to o lets the Ready branch smart-cast and
    // reach its offers list.
    val offersState = TipJarBilling.offers.collectAsState()
    val notice by TipJarBilling.notice.collectAsState()

    // Screen lifetime: the connection is opened when Tip Jar is shown
    // and closed when the screen leaves, except across a configuration
    // change (rotation). freshVisit is true only for the first open of
    // this screen; rememberSaveable keeps it false across rotation.
    var freshVisit by rememberSaveable { mutableStateOf(true) }
    // Keyed on Unit, so this runs each time the screen enters composition, including after a
    // rotation recreates it. Example: the first open passes true; after rotation the saved false
    // is restored, so the second call passes false.
    LaunchedEffect(Unit) {
        TipJarBilling.open(context, freshVisit)
        freshVisit = false
    }
    DisposableEffect(Unit) {
        onDispose {
            // Close only when really leaving, not when rotation tears
            // the composition down.
            if ((context as? Activity)?.isChangingConfigurations != true) {
                TipJarBilling.close()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Support SOS Beacon", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "SOS Beacon is free with no ads. If it helped you, you can leave a tip. " +
                "Tips don't unlock anything.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))

        // Ready emits one full-width button per offer, labeled as label and price joined by a
        // colon. An optional gray hint sits under the button, followed by an 8dp gap.
        when (val o = offersState.value) {
            TipJarBilling.Offers.Loading -> CircularProgressIndicator()
            TipJarBilling.Offers.Unavailable -> Text("Tips aren't available right now.")
            is TipJarBilling.Offers.Ready -> o.offers.forEach { offer ->
                OutlinedButton(
                    onClick = { (context as? Activity)?.let { TipJarBilling.tip(it, offer.id) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("${offer.label}: ${offer.price}") }
                offer.hint?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        // The notice shows below the offers in every offers state, but only when it is non-null.
        notice?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "Tips are paid through Google Play. The app never sees your card details " +
                "and keeps no record of tips.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Popping the back stack disposes this composition. Since no configuration change is under
        // way, the onDispose check above then closes the connection.
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}
