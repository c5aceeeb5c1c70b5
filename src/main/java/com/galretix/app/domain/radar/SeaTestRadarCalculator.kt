/*
 * Builds a radar view of recent positions and electronic fences on a flat local plane in metres,
 * with the newest valid fix as the origin. buildSnapshot filters and sorts location records,
 * projects them with project, and evaluates each FenceConfig as a circle or polygon with
 * evaluateFence. It then chooses which fences to show and sizes a Viewport around every point
 * drawn. The helpers are stateless pure functions, so calls can come in any order.
 */
package com.galretix.app.domain.radar

import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.FenceConfig
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

/**
 * 该类将定位点投影到局部平面，供圆形和多边形电子围栏计算距离与视口。
 */
object SeaTestRadarCalculator {
    /**
     * The track keeps only records from the last 15 minutes before nowMillis.
     */
    const val TRACK_WINDOW_MS = 15 * 60 * 1000L
    /**
     * The latest fix counts as delayed once it is more than 10 seconds older than nowMillis.
     */
    const val LOCATION_DELAY_MS = 10 * 1000L
    const val DEFAULT_RANGE_M = 5000.0

    /**
     * The same scale is used for both axes, with longitude shrunk by the cosine of the origin
     * latitude.
     */
    private const val METERS_PER_DEGREE_LAT = 111_320.0

    data class Snapshot(
        val current: PointM?,
        val currentGeo: GeoPoint?,
        val track: List<PointM>,
        val fences: List<RadarFence>,
        val nearestFence: RadarFence?,
        val viewport: Viewport,
        val isLocationDelayed: Boolean,
        val lastLocationTime: Long?,
    )

    data class GeoPoint(
        val latitude: Double,
        val longitude: Double,
    )

    data class TrackPoint(
        val latitude: Double,
        val longitude: Double,
        val timestamp: Long,
    )

    data class PointM(
        val x: Double,
        val y: Double,
    )

    data class Viewport(
        val minX: Double,
        val maxX: Double,
        val minY: Double,
        val maxY: Double,
    ) {
        /**
         * Width and height never drop below 1 metre, so a box with no span still has a positive
         * size.
         */
        val width: Double get() = max(1.0, maxX - minX)
        val height: Double get() = max(1.0, maxY - minY)
    }

    data class RadarFence(
        val config: FenceConfig,
        val center: PointM?,
        val radiusM: Double?,
        val vertices: List<PointM>,
        val isInside: Boolean,
        val boundaryDistanceM: Double,
    )

    /**
     * Positions are measured relative to the newest valid record, which sits at (0,0). Fences are
     * evaluated only when such a record exists, and rangeM limits both the track and the fences
     * shown.
     */
    fun buildSnapshot(
        locationRecords: List<LocationRecord>,
        fenceConfigs: List<FenceConfig>,
        nowMillis: Long,
        clearAfterMillis: Long? = null,
        rangeM: Double = DEFAULT_RANGE_M,
    ): Snapshot {
        val validRecords = locationRecords
            .filter { isValidLatLng(it.latitude, it.longitude) }
            .sortedByDescending { it.timestamp }
        val latest = validRecords.firstOrNull()
        val currentGeo = latest?.let { GeoPoint(it.latitude, it.longitude) }

        /**
         * With no valid record, the result is an empty snapshot with the default viewport and no
         * delay flag.
         */
        val origin = currentGeo ?: validRecords.firstOrNull()?.let { GeoPoint(it.latitude, it.longitude) }
            ?: return Snapshot(null, null, emptyList(), emptyList(), null, defaultViewport(), false, null)

        val minTrackTime = nowMillis - TRACK_WINDOW_MS
        /**
         * Long.MIN_VALUE means nothing is cleared. The comparison is strict, so a record stamped
         * exactly at clearAfterMillis is dropped.
         */
        val clearTime = clearAfterMillis ?: Long.MIN_VALUE
        val track = validRecords
            .filter { it.timestamp >= minTrackTime && it.timestamp > clearTime }
            .sortedBy { it.timestamp }
            .map { project(GeoPoint(it.latitude, it.longitude), origin) }
            .filter { point ->
                currentGeo == null || distance(point, PointM(0.0, 0.0)) <= rangeM
            }

        val currentPoint = currentGeo?.let { project(it, origin) }
        val allFences = if (currentGeo == null) {
            emptyList()
        } else {
            fenceConfigs.mapNotNull { fence -> evaluateFence(fence, currentGeo, origin) }
                .sortedBy { it.boundaryDistanceM }
        }
        val nearestFence = allFences.firstOrNull()
        /**
         * Fences whose boundary is within range are kept. If none qualify, the single nearest
         * fence is still shown, so the list is empty only when no fence was valid.
         */
        val nearbyFences = allFences.filter { it.boundaryDistanceM <= rangeM }.ifEmpty {
            nearestFence?.let { listOf(it) } ?: emptyList()
        }

        /**
         * For example, with now = 25,000 and latest = 12,000 the gap is 13,000 ms, which is more
         * than 10,000, so the fix is delayed.
         */
        val isDelayed = latest != null && nowMillis - latest.timestamp > LOCATION_DELAY_MS

        return Snapshot(
            current = currentPoint,
            currentGeo = currentGeo,
            track = track,
            fences = nearbyFences,
            nearestFence = nearestFence,
            viewport = buildViewport(currentPoint, track, nearbyFences),
            isLocationDelayed = isDelayed,
            lastLocationTime = latest?.timestamp,
        )
    }

    fun isValidLatLng(latitude: Double, longitude: Double): Boolean {
        // The exact point (0,0) is rejected along with out-of-range or NaN coordinates.
        return latitude in -90.0..90.0 &&
            longitude in -180.0..180.0 &&
            !(latitude == 0.0 && longitude == 0.0) &&
            !latitude.isNaN() &&
            !longitude.isNaN()
    }

    fun project(point: GeoPoint, origin: GeoPoint): PointM {
        val originLat = origin.latitude * PI / 180.0
        // The cosine is clamped to 0.01 so longitude scaling never reaches zero near the poles. At
        // 60° latitude the cosine is 0.5, giving 55,660 m per degree of longitude.
        val metersPerDegreeLng = METERS_PER_DEGREE_LAT * cos(originLat).coerceAtLeast(0.01)
        return PointM(
            x = (point.longitude - origin.longitude) * metersPerDegreeLng,
            y = (point.latitude - origin.latitude) * METERS_PER_DEGREE_LAT,
        )
    }

    /**
     * This is the inverse of project for the same origin, using the same clamped longitude scale.
     */
    fun unproject(point: PointM, origin: GeoPoint): GeoPoint {
        val originLat = origin.latitude * PI / 180.0
        val metersPerDegreeLng = METERS_PER_DEGREE_LAT * cos(originLat).coerceAtLeast(0.01)
        return GeoPoint(
            latitude = origin.latitude + point.y / METERS_PER_DEGREE_LAT,
            longitude = origin.longitude + point.x / metersPerDegreeLng,
        )
    }

    /**
     * Ray casting: each edge crossed by a horizontal ray running right from the point flips the
     * result, so an odd number of crossings means inside.
     */
    fun pointInPolygon(point: PointM, vertices: List<PointM>): Boolean {
        var inside = false
        var j = vertices.lastIndex
        for (i in vertices.indices) {
            val xi = vertices[i].x
            val yi = vertices[i].y
            val xj = vertices[j].x
            val yj = vertices[j].y
            // Short-circuiting means the division runs only when yi and yj lie on opposite sides
            // of point.y, so they differ and yj - yi is never zero.
            val intersects = ((yi > point.y) != (yj > point.y)) &&
                (point.x < (xj - xi) * (point.y - yi) / (yj - yi) + xi)
            if (intersects) inside = !inside
            j = i
        }
        return inside
    }

    fun distanceToSegment(point: PointM, a: PointM, b: PointM): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        // A zero-length segment reduces to the distance from the point to that single point.
        if (dx == 0.0 && dy == 0.0) return distance(point, a)
        // t is where the point projects onto the line through a and b, and clamping keeps it on
        // the segment. For a=(0,0), b=(10,0), p=(15,3), t=1.5 clamps to 1, giving hypot(5,3) ≈
        // 5.83.
        val t = (((point.x - a.x) * dx) + ((point.y - a.y) * dy)) / ((dx * dx) + (dy * dy))
        val clamped = t.coerceIn(0.0, 1.0)
        return distance(
            point,
            PointM(
                x = a.x + clamped * dx,
                y = a.y + clamped * dy,
            ),
        )
    }

    fun distance(a: PointM, b: PointM): Double = hypot(a.x - b.x, a.y - b.y)

    private fun evaluateFence(fence: FenceConfig, currentGeo: GeoPoint, origin: GeoPoint): RadarFence? {
        val current = project(currentGeo, origin)
        return when (fence.type) {
            FenceConfig.FenceType.CIRCLE -> {
                val lat = fence.centerLat
                val lng = fence.centerLng
                val radius = fence.radiusM
                // Returning null makes mapNotNull in buildSnapshot skip a circle that is
                // incomplete, has a non-positive radius, or has an invalid centre.
                if (lat == null || lng == null || radius == null || radius <= 0.0 || !isValidLatLng(lat, lng)) {
                    return null
                }
                val center = project(GeoPoint(lat, lng), origin)
                val distanceToCenter = distance(current, center)
                RadarFence(
                    config = fence,
                    center = center,
                    radiusM = radius,
                    vertices = emptyList(),
                    isInside = distanceToCenter <= radius,
                    boundaryDistanceM = abs(distanceToCenter - radius),
                )
            }
            FenceConfig.FenceType.POLYGON -> {
                val vertices = fence.vertices
                    .filter { isValidLatLng(it.first, it.second) }
                    .map { project(GeoPoint(it.first, it.second), origin) }
                // Invalid vertices are dropped before this count, so a polygon left with fewer
                // than 3 vertices is discarded.
                if (vertices.size < 3) return null
                val inside = pointInPolygon(current, vertices)
                val boundaryDistance = vertices.indices
                    .map { index -> distanceToSegment(current, vertices[index], vertices[(index + 1) % vertices.size]) }
                    .minOrNull() ?: 0.0
                RadarFence(
                    config = fence,
                    center = null,
                    radiusM = null,
                    vertices = vertices,
                    isInside = inside,
                    boundaryDistanceM = boundaryDistance,
                )
            }
        }
    }

    private fun buildViewport(
        current: PointM?,
        track: List<PointM>,
        fences: List<RadarFence>,
    ): Viewport {
        val points = mutableListOf<PointM>()
        current?.let(points::add)
        points += track
        fences.forEach { fence ->
            if (fence.center != null && fence.radiusM != null) {
                // These two opposite corners of the circle's bounding square put the whole circle
                // inside the viewport.
                points += PointM(fence.center.x - fence.radiusM, fence.center.y - fence.radiusM)
                points += PointM(fence.center.x + fence.radiusM, fence.center.y + fence.radiusM)
            }
            points += fence.vertices
        }
        if (points.isEmpty()) return defaultViewport()

        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // The padding is 18% of the larger span, with a minimum of 80 m. A 1000 m span gets 180 m
        // on each side.
        val pad = max(80.0, max(maxX - minX, maxY - minY) * 0.18)
        return Viewport(minX - pad, maxX + pad, minY - pad, maxY + pad)
    }

    /**
     * This is a fixed box of ±120 m around the origin.
     */
    private fun defaultViewport(): Viewport = Viewport(-120.0, 120.0, -120.0, 120.0)
}
