package com.zalvivel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvivel.app.data.DistressSignal
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each emitted signal list in state and clears the loading flag.
 */
internal class SignalsCollector(
    private val signals: MutableState<List<DistressSignal>>,
    private val loading: MutableState<Boolean>,
) : FlowCollector<List<DistressSignal>> {
    override suspend fun emit(value: List<DistressSignal>) {
        // Every emission ends loading, including an empty list, so the spinner stops even when
        // there are no signals.
        signals.value = value
        loading.value = false
    }
}
