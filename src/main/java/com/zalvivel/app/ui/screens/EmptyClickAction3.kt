/*
 * Click callback that returns at once without doing anything when invoked.
 */
package com.zalvivel.app.ui.screens

internal object EmptyClickAction3 : () -> Unit {
    override fun invoke() {}
}
