package com.teldefen.polar.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label shown inside the splash screen start button
internal val startButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        "▶  DÉMARRER",
        fontSize = 16.sp,
        fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 5.sp
    )
}
