package com.zalvivel.app.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Runtime mesh opt-in, loaded once from the saved setting and held in memory. */
class MeshEnabled {
    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on

    @Synchronized
    fun loadOnce(saved: () -> Boolean): StateFlow<Boolean> {
        if (!loaded) {
            _on.value = saved()
            loaded = true
        }
        return _on
    }

    @Synchronized
    fun set(value: Boolean) {
        _on.value = value
        // Counts as loaded, so a later loadOnce cannot overwrite this explicit choice with the
        // saved value.
        loaded = true
    }

    private var loaded = false
}
