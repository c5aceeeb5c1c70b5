/*
 * Contains two looping Canvas animations for signal screens: a radar sweep, and a dot whose
 * transparency pulses.
 */
package com.galretix.app.ui.signal

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.galretix.app.ui.theme.SignalColors
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun RadarScanOverlay(modifier: Modifier = Modifier, color: Color = SignalColors.Ripple) {
    val infiniteTransition = rememberInfiniteTransition(label = "radarScan")
    // The angle runs linearly from 0 to 360 every 3 s. Because 360 degrees looks the same as 0,
    // the restart does not show.
    val angle by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing)),
        label = "radarAngle"
    )
    Canvas(modifier = modifier) {
        val center = Offset(size.width / 2, size.height / 2)
        // The line's length is 46% of the smaller side. For example, a 200×300 canvas gives a 92
        // px line.
        val radius = min(size.width, size.height) * 0.46f
        // Subtracting 90 degrees moves angle 0 from screen right to the top, because screen y
        // grows downward. The wedge below takes the same shift, so it trails the line.
        val rad = Math.toRadians(angle.toDouble() - 90)
        val bx = center.x + radius * cos(rad).toFloat()
        val by = center.y + radius * sin(rad).toFloat()
        // The stroke width grows with the radius, so a 92 px radius gives a line about 0.74 px
        // wide.
        drawLine(color.copy(alpha = 0.55f), center, Offset(bx, by), strokeWidth = radius * 0.008f)
        // The gradient is fixed around the center, so its colour stops do not turn with the line.
        val sweepBrush = Brush.sweepGradient(
            colors = listOf(Color.Transparent, color.copy(alpha = 0.1f), color.copy(alpha = 0.22f), Color.Transparent),
            center = center
        )
        // The wedge covers the 28 degrees just behind the line. With no size given, it fills the
        // whole canvas, so it can reach past the line's end.
        drawArc(sweepBrush, angle - 90f - 28f, 28f, useCenter = true, alpha = 0.35f)
    }
}

@Composable
fun PulsingDot(modifier: Modifier = Modifier, color: Color = SignalColors.Strong) {
    val infiniteTransition = rememberInfiniteTransition(label = "pulseDot")
    // The dot fades from fully opaque to 0.3 over 800 ms. It then jumps back to opaque, because
    // the repeat restarts instead of reversing.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(800, easing = FastOutSlowInEasing)),
        label = "dotAlpha"
    )
    // With no radius given, the circle fills the canvas's smaller side, centred.
    Canvas(modifier = modifier) { drawCircle(color.copy(alpha = alpha)) }
}
