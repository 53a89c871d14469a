package com.zalvivel.app.ui.screens

import com.zalvivel.app.data.DistressSignal

/**
 * Item key for the signals list: the signal's id.
 */
internal object SignalIdSelector : (DistressSignal) -> Any? {
    /**
     * Keys must be unique in the list; stable ids keep item state across reorders.
     */
    override fun invoke(signal: DistressSignal): Any = signal.id
}
