/*
 * Supplies navigation options that pop the back stack up to destination id 0.
 */
package com.zalvivel.app.ui.screens

import androidx.navigation.NavOptionsBuilder

/**
 * Matches the options-builder block that navigate calls take.
 */
private val sendDistressPopUp: (NavOptionsBuilder) -> Unit = { it.popUpTo(0) }
