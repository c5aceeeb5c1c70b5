/*
 * Groups the signal display's colors in one object and maps quality inputs to colors and labels.
 * forLevel and qualityText clamp the same 0–4 level scale first, so a level's color and label
 * always agree. qualityColor instead thresholds a raw CNR value.
 */
package com.galretix.app.ui.theme

import androidx.compose.ui.graphics.Color

object SignalColors {
    val BackgroundStart = Color(0xFF0F1729)
    val BackgroundEnd = Color(0xFF080D16)
    val Surface = Color(0xFF1A2744)
    val SurfaceStrong = Color(0xFF1F2D4A)
    val PrimaryText = Color(0xFFF0F4F8)
    val SecondaryText = Color(0xFFB0BCC8)
    val MutedText = Color(0xFF8494A8)
    val Accent = Color(0xFF5EA1FF)
    val AccentDeep = Color(0xFF3D7AD4)
    val Weak = Color(0xFFFF3B30)
    val Fair = Color(0xFFF59E0B)
    val Good = Color(0xFF48D597)
    val Strong = Color(0xFF34C759)
    val GaugeBand1 = Color(0xFF4ABFB3)
    val GaugeBand2 = Color(0xFF4A9EDB)
    val GaugeBand3 = Color(0xFF5A7EC8)
    val GaugeBand4 = Color(0xFF6B5EB5)
    val Ripple = Color(0xFF64B5F6)
    val InactiveArc = Color(0xFF1E293B)
    val Stroke = Color(0x263B82F6)
    val StatusGlow = Color(0xFF48C78E)

    fun forLevel(level: Int): Color {
        // Clamping folds out-of-range input into the ends. For example, -2 becomes 0 and gets
        // SecondaryText, while 9 becomes 4 and gets Strong.
        return when (level.coerceIn(0, 4)) {
            1 -> Weak
            2 -> Fair
            3 -> Good
            4 -> Strong
            else -> SecondaryText
        }
    }

    fun qualityText(level: Int): String {
        return when (level.coerceIn(0, 4)) {
            1 -> "较弱"
            2 -> "一般"
            3 -> "良好"
            4 -> "优良"
            else -> "--"
        }
    }

    /**
     * Thresholds are inclusive. A CNR of 35 gives StatusGlow, 34 down to 25 gives yellow, and 24
     * or below, including negatives, gives red-orange.
     */
    fun qualityColor(cnr: Int): Color = when {
        cnr >= 35 -> StatusGlow
        cnr >= 25 -> Color(0xFFF5C642)
        else      -> Color(0xFFE06040)
    }
}
