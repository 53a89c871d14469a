/*
 * Click callback whose invoke does nothing, for places needing a no-op action.
 */
package com.zalvivel.app.ui.screens

internal object EmptyClickAction1 : () -> Unit {
    override fun invoke() {}
}
