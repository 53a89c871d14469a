/*
 * Supplies RowScope content for the SOS action as a bold, 22 sp caption.
 */
package com.zalvivel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * The newline stacks SEND over SOS, and TextAlign.Center centers each line within the text's
 * width.
 */
internal val sendSosLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        "SEND\nSOS",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
