package com.zalvivel.app.data

/**
 * Where a sent SOS ended up: posted to the network, or queued on this device.
 */
sealed class SendResult(val signalId: String) {

    /** Posted to the network. */
    class Posted(id: String) : SendResult(id)

    /** Saved on this device only, to be sent later. */
    class Queued(id: String) : SendResult(id)
}
