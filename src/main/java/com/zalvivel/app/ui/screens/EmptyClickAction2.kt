/*
 * Click callback with an empty invoke; calling it has no effect.
 */
package com.zalvivel.app.ui.screens

internal object EmptyClickAction2 : () -> Unit {
    override fun invoke() {}
}
