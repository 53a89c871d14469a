/*
 * Holds reusable button-content lambdas for medical ID actions; each one places a single Text
 * inside a button's RowScope.
 */
package com.zalvivel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used on the medical ID screen.
internal val callEmergencyContactLabel: @Composable RowScope.() -> Unit = { Text("Call emergency contact") }

internal val call911Label: @Composable RowScope.() -> Unit = { Text("Call 911") }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
