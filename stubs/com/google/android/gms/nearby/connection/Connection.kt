// Stand-in for the Nearby Connections radio (Bluetooth / Wi-Fi between phones, a device; the
// library isn't served): the payload, options and callback types ConnectionsClient uses.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(bytes.copyOf())
    }
}

class Strategy private constructor() {
    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions private constructor() {
    class Builder {
        /**
         * The strategy is ignored and not kept, unlike Nearby's options, which return it from
         * getStrategy.
         */
        fun setStrategy(strategy: Strategy): Builder = this
        fun build(): AdvertisingOptions = AdvertisingOptions()
    }
}

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy): Builder = this
        fun build(): DiscoveryOptions = DiscoveryOptions()
    }
}

/**
 * Carries no endpoint name or authentication token, unlike Nearby's ConnectionInfo.
 */
class ConnectionInfo internal constructor()

class DiscoveredEndpointInfo internal constructor()

class PayloadTransferUpdate internal constructor()

class ConnectionResolution internal constructor(val status: Status)

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
