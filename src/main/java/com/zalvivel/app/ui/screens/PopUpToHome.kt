/*
 * Navigation option lambda that pops the back stack back to the "home" route.
 */
package com.zalvivel.app.ui.screens

import androidx.navigation.NavOptionsBuilder

/**
 * The "home" entry itself stays because popUpTo is not inclusive by default.
 */
internal val popUpToHome: (NavOptionsBuilder) -> Unit = { navigate -> navigate.popUpTo("home") }
