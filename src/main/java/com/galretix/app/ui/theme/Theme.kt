/*
 * Wraps content in MaterialTheme with one fixed dark color scheme built from the Beidou colors.
 * There is no light-mode branch, so the Light colors never reach MaterialTheme here.
 */
package com.galretix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme's defaults.
 */
private val Colors = darkColorScheme(
    primary = BeidouBlue,
    onPrimary = Color.White,
    secondary = BeidouGreen,
    onSecondary = BeidouBg,
    background = BeidouBg,
    onBackground = BeidouText,
    surface = BeidouPanel,
    onSurface = BeidouText,
    error = BeidouRed
)

@Composable
fun BeidouTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Colors,
        content = content
    )
}
