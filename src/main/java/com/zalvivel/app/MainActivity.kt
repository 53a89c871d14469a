package com.zalvivel.app

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.zalvivel.app.tips.SupportOption
import com.zalvivel.app.tips.TipJarBilling

class MainActivity : ComponentActivity() {
    /**
     * Held as state so that a signal id arriving through onNewIntent reaches the already-composed
     * UI. Null means nothing is pending.
     */
    private val pendingSignalId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent light-style system bars (dark icons).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = AndroidColor.TRANSPARENT,
                darkScrim = AndroidColor.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = AndroidColor.TRANSPARENT,
                darkScrim = AndroidColor.TRANSPARENT,
            ),
        )
        pendingSignalId.value = intent?.getStringExtra("signalId")
        setContent {
            // The UI clears the id once handled, so the same signal is not acted on again.
            ZalviVelApp(
                incomingSignalId = pendingSignalId,
                onIncomingHandled = { pendingSignalId.value = null },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        pendingSignalId.value = intent.getStringExtra("signalId")
    }

    override fun onResume() {
        super.onResume()
        // Finish earlier tips that were still pending; only when tips go through the tip jar.
        if (SupportOption.forBuild("https://cash.app/\$SampleUser") == SupportOption.TIP_JAR) {
            TipJarBilling.finishEarlierTips(this)
        }
    }
}
