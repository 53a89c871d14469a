/*
 * Initializes Firebase and creates notification channels once, when the application process
 * starts, before any activity runs.
 */
package com.zalvivel.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.zalvivel.app.notify.Notifier

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Notifier.ensureChannels(this)
    }
}
