/*
 * Draws a half-fan signal gauge with Compose. One Canvas paints fixed decoration first: four
 * tinted ring-sector bands, spokes, faint rings and six dots. It then draws a needle whose angle
 * follows an animated copy of the state's maxCnr, while a circular badge near the bottom shows the
 * current number as text. All arcs and angles share one span, -168° to -12° in Canvas terms, which
 * is 78° either side of straight up from a centre near the bottom edge. drawFanBand builds each
 * band as a closed path, and SignalArcIndicator only forwards to PolarGauge.
 */
package com.galretix.app.ui.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.data.protocol.SignalState
import com.galretix.app.ui.theme.SignalColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun PolarGauge(
    signalState: SignalState,
    modifier: Modifier = Modifier
) {
    // The raw target value; the text badge reads it directly, so the number changes at once while
    // only the needle eases toward it.
    val cnr = signalState.maxCnr
    // Full-scale value for the needle: 0 maps to the left end of the span and 60 to the right end.
    val maxCnr = 60
    // Remembered once, so its start value is the first cnr seen; later values reach it through the
    // effect below rather than by recreating it.
    val animatedCnr = remember { Animatable(cnr.toFloat()) }
    // Keyed on cnr, so each new value cancels any running animation and starts a spring from
    // wherever the needle is now; damping 0.5 lets it overshoot before settling.
    LaunchedEffect(cnr) {
        animatedCnr.animateTo(cnr.toFloat(), spring(stiffness = 200f, dampingRatio = 0.5f))
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomCenter
    ) {
        // === Gauge Canvas ===
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.4545455f)
        ) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            // The centre sits 9% of the height above the bottom edge, so the fan opens upward.
            val cy = h - 0.09f * h
            // With the 1.4545 aspect ratio the height is the smaller side, so the radius is 0.82
            // of the height and the outermost arc tops out at 0.09h, matching the bottom margin.
            val radius = min(w, h) * 0.82f

            // Canvas angles run clockwise from the positive x axis with y pointing down, so
            // -168..-12 is a 156° span centred on -90, which is straight up; drawFanBand repeats
            // these two values and must stay in step with them.
            val startAngle = -168f
            val sweepAngle = 156f

            // === 1. Radial fan bands (4 concentric bands) ===
            val bands = listOf(
                Pair(0.20f, 0.50f) to SignalColors.GaugeBand4,  // innermost
                Pair(0.50f, 0.72f) to SignalColors.GaugeBand3,
                Pair(0.72f, 0.88f) to SignalColors.GaugeBand2,
                Pair(0.88f, 1.00f) to SignalColors.GaugeBand1,  // outermost
            )

            // The bands are drawn first, so every later element paints over them.
            for ((rangePair, color) in bands) {
                val (innerFrac, outerFrac) = rangePair
                drawFanBand(Offset(cx, cy), radius, innerFrac, outerFrac, color)
            }

            // === 2. Radial spoke lines ===
            val spokeAngles = listOf(-78f, -52f, -26f, 0f, 26f, 52f, 78f)
            val spokeColor = Color.White.copy(alpha = 0.06f)
            for (angleDeg in spokeAngles) {
                // Subtracting 90 turns the gauge's 0° (straight up) into a Canvas angle; the
                // spokes at ±78 land exactly on the arc ends.
                val rad = (angleDeg - 90f) * PI.toFloat() / 180f
                val innerR = radius * 0.20f
                val outerR = radius
                drawLine(
                    color = spokeColor,
                    start = Offset(
                        cx + innerR * cos(rad),
                        cy + innerR * sin(rad)
                    ),
                    end = Offset(
                        cx + outerR * cos(rad),
                        cy + outerR * sin(rad)
                    ),
                    strokeWidth = 1f
                )
            }

            // === 3. Concentric faint arc rings ===
            val ringRadii = listOf(0.35f, 0.50f, 0.65f, 0.80f, 0.95f)
            val ringColor = Color.White.copy(alpha = 0.08f)
            for (rFrac in ringRadii) {
                val rPx = rFrac * radius
                drawArc(
                    color = ringColor,
                    startAngle = startAngle,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = Offset(cx - rPx, cy - rPx),
                    size = Size(rPx * 2, 2 * rPx),
                    style = Stroke(width = 0.8f)
                )
            }

            // === 4. Dot pattern (radius fraction to angle) ===
            val dots = listOf(
                0.62f to -42f,
                0.78f to 22f,
                0.45f to 18f,
                0.88f to -8f,
                0.34f to 50f,
                0.55f to -20f
            )
            for ((r, angleDeg) in dots) {
                val rad = (angleDeg - 90f) * PI.toFloat() / 180f
                val dx = cx + r * radius * cos(rad)
                val dy = cy + r * radius * sin(rad)
                // The colour is picked by radius fraction: 0.62 is above 0.50 but not above 0.70,
                // so it gets GaugeBand2, while 0.88 gets GaugeBand1.
                val dotColor = if (r > 0.70f) SignalColors.GaugeBand1
                               else if (r > 0.50f) SignalColors.GaugeBand2
                               else if (r > 0.30f) SignalColors.GaugeBand3
                               else SignalColors.GaugeBand4
                // A larger translucent disc under a small solid one gives each dot a halo; drawing
                // them in this order keeps the solid core on top.
                drawCircle(
                    color = dotColor.copy(alpha = 0.30f),
                    radius = 6f,
                    center = Offset(dx, dy)
                )
                drawCircle(
                    color = dotColor,
                    radius = 2.5f,
                    center = Offset(dx, dy)
                )
            }

            // === 5. Needle (maps the animated CNR onto the -78°..78° span) ===
            val needleAngle = animatedCnr.value / maxCnr * 156f - 78f
            // The needle angle is linear in the animated value. For example, 45 gives 45/60·156−78
            // = 39°, which is −51° on the Canvas, up and to the right, and 30 points straight up.
            // Nothing limits the angle, so 70 gives 104°, past the drawn span, and a spring
            // overshoot can likewise carry the needle briefly past either end.
            val needleRad = (needleAngle - 90f) * PI.toFloat() / 180f
            val needleLen = radius * 0.86f
            val needleEndX = cx + needleLen * cos(needleRad)
            val needleEndY = cy + needleLen * sin(needleRad)

            // This wide faint stroke is drawn before the thin gradient stroke, so it reads as a
            // glow behind the needle.
            drawLine(
                color = SignalColors.Accent.copy(alpha = 0.25f),
                start = Offset(cx, cy),
                end = Offset(needleEndX, needleEndY),
                strokeWidth = 6f,
                cap = StrokeCap.Round
            )
            // The gradient's endpoints match the line's own endpoints, so the colour runs from the
            // accent at the hub to near-white at the tip at any angle.
            drawLine(
                brush = Brush.linearGradient(
                    colors = listOf(
                        SignalColors.Accent,
                        Color(0xFFF0F8FF).copy(alpha = 0.9f)
                    ),
                    start = Offset(cx, cy),
                    end = Offset(needleEndX, needleEndY)
                ),
                start = Offset(cx, cy),
                end = Offset(needleEndX, needleEndY),
                strokeWidth = 2.5f,
                cap = StrokeCap.Round
            )

            // Needle tip dot + glow
            drawCircle(
                color = Color(0xFFF0F8FF),
                radius = 4f,
                center = Offset(needleEndX, needleEndY)
            )
            // Drawn after the white tip dot, this larger translucent disc tints the dot as well as
            // ringing it.
            drawCircle(
                color = SignalColors.Accent.copy(alpha = 0.4f),
                radius = 8f,
                center = Offset(needleEndX, needleEndY)
            )
        }

        // === CNR reading ===
        Box(
            modifier = Modifier
                .offset(y = (-50).dp)
                .size(80.dp)
                .border(1.5.dp, SignalColors.Accent, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A value of zero or below shows "--" instead of a number.
                Text(
                    text = if (cnr > 0) "$cnr" else "--",
                    color = SignalColors.Accent,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif
                )
                Text(
                    text = "CNR",
                    color = SignalColors.SecondaryText,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp
                )
            }
        }
    }
}

/**
 * Fills the ring sector between innerFrac and outerFrac of radius across the same 156° span as one
 * closed outline: the outer arc forward, a radial line inward, the inner arc backward, then close.
 */
private fun DrawScope.drawFanBand(
    center: Offset, radius: Float,
    innerFrac: Float, outerFrac: Float,
    color: Color
) {
    val innerR = innerFrac * radius
    val outerR = outerFrac * radius
    val startAngle = -168f
    val sweepAngle = 156f

    // Outer arc
    val path = Path()
    // On the still-empty path, this arc starts the outline at the outer radius at -168°.
    path.arcTo(
        rect = Rect(
            left = center.x - outerR,
            top = center.y - outerR,
            right = center.x + outerR,
            bottom = center.y + outerR
        ),
        startAngleDegrees = startAngle,
        sweepAngleDegrees = sweepAngle,
        forceMoveTo = false
    )
    // Line to inner arc end
    val innerEndRad = ((startAngle + sweepAngle) * PI / 180f).toFloat()
    // The outer arc ended at -12°, so this is a straight radial edge down to the inner radius;
    // innerEndRad is computed with the Double PI and then narrowed to Float.
    path.lineTo(
        center.x + cos(innerEndRad) * innerR,
        center.y + sin(innerEndRad) * innerR
    )
    // Inner arc (reverse)
    path.arcTo(
        rect = Rect(
            left = center.x - innerR,
            top = center.y - innerR,
            right = center.x + innerR,
            bottom = center.y + innerR
        ),
        startAngleDegrees = startAngle + sweepAngle,
        sweepAngleDegrees = -sweepAngle,
        forceMoveTo = false
    )
    // Closing draws the other radial edge, from the inner arc's end at -168° back to the outer
    // arc's start.
    path.close()
    // Flat fill at the average of the outer and inner alphas
    val alphaOuter = 0.45f
    val alphaInner = 0f
    // (0.45 + 0) / 2 = 0.225, used as one alpha for the whole band; copy replaces whatever alpha
    // the band colour had.
    val avgAlpha = (alphaOuter + alphaInner) / 2f
    drawPath(
        path = path,
        color = color.copy(alpha = avgAlpha)
    )
}

// Delegates to PolarGauge
@Composable
fun SignalArcIndicator(
    signalState: SignalState,
    modifier: Modifier = Modifier
) {
    // Passes the same parameters straight through.
    PolarGauge(signalState, modifier)
}
