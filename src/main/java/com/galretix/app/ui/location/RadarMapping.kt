/*
 * Converts between radar points in metres and canvas pixels for one canvas size, zoom and pan. The
 * constructor fits the viewport inside the padded canvas once. toCanvas and fromCanvas invert each
 * other around the viewport midpoint, and metersToPx scales lengths by the same factor.
 */
package com.galretix.app.ui.location

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.galretix.app.domain.radar.SeaTestRadarCalculator
import kotlin.math.max
import kotlin.math.min

internal class RadarMapping(
    private val viewport: SeaTestRadarCalculator.Viewport,
    private val size: Size,
    private val scale: Float,
    private val pan: Offset,
) {
    private val pad = 28f
    /**
     * Clamped to 1 so that a canvas narrower than 56 px still gives a positive scale.
     */
    private val usableW = max(1f, size.width - pad * 2f)
    private val usableH = max(1f, size.height - pad * 2f)
    /**
     * The smaller ratio keeps the whole viewport visible: 400x300 usable px over a 100x50 m
     * viewport gives min(4, 6) = 4 px per metre.
     */
    private val baseScale = min(usableW / viewport.width.toFloat(), usableH / viewport.height.toFloat())
    private val center = Offset(size.width / 2f, size.height / 2f) + pan

    fun toCanvas(point: SeaTestRadarCalculator.PointM): Offset {
        val mx = (viewport.minX + viewport.maxX) / 2.0
        val my = (viewport.minY + viewport.maxY) / 2.0
        // Canvas y grows downward, so the y axis is flipped.
        return center + Offset(
            ((point.x - mx) * baseScale * scale).toFloat(),
            (-((point.y - my) * baseScale * scale)).toFloat(),
        )
    }

    fun fromCanvas(offset: Offset): SeaTestRadarCalculator.PointM {
        val mx = (viewport.minX + viewport.maxX) / 2.0
        val my = (viewport.minY + viewport.maxY) / 2.0
        return SeaTestRadarCalculator.PointM(
            x = (offset.x - center.x) / (baseScale * scale) + mx,
            y = -(offset.y - center.y) / (baseScale * scale) + my,
        )
    }

    fun metersToPx(meters: Double): Float = (meters * baseScale * scale).toFloat()
}
