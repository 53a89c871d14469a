/*
 * Exercises MeshService against Robolectric's Nearby Connections. Each Peer advertises under the
 * service id, accepts every connection and keeps the alerts it can decode. Nothing is delivered
 * until the main looper is idled, so every step that sends or connects is followed by idle().
 * After each test every peer stops advertising and drops its endpoints, and the service is
 * stopped, so no radio state carries over into the next test.
 */
package com.zalvivel.app.mesh

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val peers = mutableListOf<Peer>()

    /** A stand-in peer phone on the same air: accepts every connection and keeps what it hears. */
    private inner class Peer {
        val radio = Nearby.getConnectionsClient(app)
        val heard = mutableListOf<MeshAlert>()
        private val links = mutableListOf<String>()
        private val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                // Payloads that MeshAlert.decode turns into null are dropped. The !! assumes every
                // payload carries bytes.
                MeshAlert.decode(payload.asBytes()!!)?.let { heard += it }
            }

            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
        }

        init {
            val lifecycle = object : ConnectionLifecycleCallback() {
                override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
                    radio.acceptConnection(endpointId, payloads)
                }

                override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
                    // Every connection result adds the endpoint, whatever its status, so send goes
                    // to each endpoint that got a result.
                    links += endpointId
                }

                override fun onDisconnected(endpointId: String) = Unit
            }
            val options = AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
            // Advertises under the service's own id. Registering in peers lets the teardown stop
            // this peer.
            radio.startAdvertising("peer", MeshService.SERVICE_ID, lifecycle, options)
            peers += this
        }

        fun send(alert: MeshAlert) = radio.sendPayload(links, Payload.fromBytes(alert.encode()))
    }

    /**
     * Runs every queued main-looper task; the connection and payload callbacks are delivered
     * there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun alert(id: String, hops: Int = 0) =
        MeshAlert(id, "Ana", "Medical", "fell", 1.0, 2.0, System.currentTimeMillis(), false, hops)

    @After
    fun offTheAir() {
        peers.forEach { it.radio.stopAdvertising(); it.radio.stopAllEndpoints() }
        MeshService.stop(app)
    }

    @Test
    fun switchedOnSosGoesOutAndPeerAlertsAreShownNotifiedAndRelayed() {
        shadowOf(app).grantPermissions(*(MeshService.PERMISSIONS + Manifest.permission.POST_NOTIFICATIONS).toTypedArray())
        assertTrue(MeshService.hasPermissions(app))
        MeshService.start(app)
        assertTrue(MeshService.isOn(app).value)
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val a = Peer()
        val b = Peer()
        // Robolectric only records the start intent, so the service is created by hand to make it
        // actually run.
        val service = Robolectric.buildService(MeshService::class.java).create()
        idle()

        val sos = alert("mine")
        assertTrue(MeshService.send(app, sos))
        idle()
        assertEquals(listOf(sos), a.heard)
        assertEquals(listOf(sos), b.heard)

        // A peer's alert: kept, notified, relayed to the other peer with one more hop.
        val theirs = alert("theirs")
        a.send(theirs)
        // The peer also echoes the SOS back with one hop. That echo is not stored, notified or
        // relayed, so a hears nothing new and b gets only the peer's own alert, with its hop count
        // raised from 0 to 1.
        a.send(sos.copy(hops = 1))
        idle()
        assertEquals(listOf(theirs), MeshAlertStore(app).recent())
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, shade.allNotifications.size)
        assertEquals(listOf(sos, theirs.copy(hops = 1)), b.heard)
        assertEquals(listOf(sos), a.heard)

        // A phone that comes into range within 10 minutes still hears the SOS.
        val late = Peer()
        idle()
        assertEquals(listOf(sos), late.heard)
        service.destroy()
    }

    @Test
    fun switchedOffSendIsRefused() {
        MeshService.stop(app)
        assertFalse(MeshService.isOn(app).value)
        // With the mesh switched off, send returns false.
        assertFalse(MeshService.send(app, alert("x")))
    }
}
