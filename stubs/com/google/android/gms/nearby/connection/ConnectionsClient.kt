// Stand-in for the Nearby Connections radio (Bluetooth / Wi-Fi between phones, a device; the
// library isn't served): each client is an endpoint on one in-process "air". Advertisers and
// discoverers of the same serviceId find each other, a connection needs both sides to accept,
// and a payload sent to a connected endpoint reaches that endpoint's PayloadCallback. Callbacks
// arrive on the main thread, as the real ones do.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ConnectionsClient internal constructor() {
    private val id = "EP" + synchronized(air) { ++count }
    private var advertising: Pair<String, ConnectionLifecycleCallback>? = null
    private var discovering: Pair<String, EndpointDiscoveryCallback>? = null

    /** Links to other endpoints: ours to accept (payloads set once accepted) or connected. */
    private class Link(val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var connected = false
    }

    private val links = HashMap<String, Link>()

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void?> = onAir {
        advertising = serviceId to callback
        air.filter { it !== this && it.discovering?.first == serviceId }.forEach { it.found(this) }
    }

    fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions,
    ): Task<Void?> = onAir {
        discovering = serviceId to callback
        air.filter { it !== this && it.advertising?.first == serviceId }.forEach { found(it) }
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void?> =
        onAir {
            val other = air.find { it.id == endpointId && it !== this && it.advertising != null }
                ?: throw ApiException(Status(8011, "STATUS_ENDPOINT_UNKNOWN"))
            if (endpointId in links) throw ApiException(Status(8003, "STATUS_ALREADY_CONNECTED_TO_ENDPOINT"))
            val theirs = other.advertising!!.second
            links[endpointId] = Link(callback)
            other.links[id] = Link(theirs)
            post { callback.onConnectionInitiated(endpointId, ConnectionInfo()) }
            post { theirs.onConnectionInitiated(id, ConnectionInfo()) }
        }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void?> = onAir {
        val mine = links[endpointId] ?: throw ApiException(Status(8011, "STATUS_ENDPOINT_UNKNOWN"))
        mine.payloads = callback
        val other = air.first { it.id == endpointId }
        val theirs = other.links.getValue(id)
        if (theirs.payloads != null) {
            mine.connected = true
            theirs.connected = true
            post { mine.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status.RESULT_SUCCESS)) }
            post { theirs.lifecycle.onConnectionResult(id, ConnectionResolution(Status.RESULT_SUCCESS)) }
        }
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void?> = sendPayload(listOf(endpointId), payload)

    fun sendPayload(endpointIds: List<String>, payload: Payload): Task<Void?> = onAir {
        for (endpointId in endpointIds) {
            if (links[endpointId]?.connected != true) throw ApiException(Status(8011, "STATUS_ENDPOINT_UNKNOWN"))
            val theirs = air.first { it.id == endpointId }.links.getValue(id).payloads!!
            post { theirs.onPayloadReceived(id, payload) }
        }
    }

    fun stopAdvertising() {
        onAir { advertising = null }
    }

    fun stopDiscovery() {
        onAir { discovering = null }
    }

    /** Drops every link; the other side of a connected one hears onDisconnected. */
    fun stopAllEndpoints() {
        onAir {
            for ((endpointId, mine) in links) {
                val theirs = air.first { it.id == endpointId }.links.remove(id) ?: continue
                if (mine.connected) post { theirs.lifecycle.onDisconnected(id) }
            }
            links.clear()
        }
    }

    private fun found(advertiser: ConnectionsClient) {
        val callback = discovering!!.second
        post { callback.onEndpointFound(advertiser.id, DiscoveredEndpointInfo()) }
    }

    /** Runs a radio call under the air's lock; a client is on the air while it advertises, discovers or has links. */
    private fun onAir(block: () -> Unit): Task<Void?> = synchronized(air) {
        if (this !in air) air.add(this)
        try {
            block()
            Tasks.forResult(null)
        } catch (e: ApiException) {
            Tasks.forException(e)
        } finally {
            if (advertising == null && discovering == null && links.isEmpty()) air.remove(this)
        }
    }

    private fun post(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }

    private companion object {
        val air = ArrayList<ConnectionsClient>()
        var count = 0
    }
}
