/*
 * Holds one geofence as either a circle (center, radius) or a polygon (vertex list), built through
 * the companion factories, and renders it as display text.
 */
package com.galretix.app.domain.model

import java.util.Locale

/**
 * 电子围栏配置
 */
data class FenceConfig(
    val id: Long,
    val type: FenceType,
    /** 圆心纬度（圆形围栏） */
    val centerLat: Double? = null,
    /** 圆心经度（圆形围栏） */
    val centerLng: Double? = null,
    /** 半径（圆形围栏，米） */
    val radiusM: Double? = null,
    /** 多边形顶点列表 */
    val vertices: List<Pair<Double, Double>> = emptyList()
) {
    enum class FenceType {
        CIRCLE,
        POLYGON
    }

    fun displayTitle(): String = when (type) {
        FenceType.CIRCLE  -> "圆形围栏 #$id"
        // The title counts vertices, so four vertices give a four-sided label, and an empty list
        // gives zero.
        FenceType.POLYGON -> "${vertices.size}边形围栏 #$id"
    }

    fun displayDetail(): String = when (type) {
        FenceType.CIRCLE -> buildString {
            appendLine("类型：圆形")
            // A null center or radius prints as "null", because the safe call leaves null inside
            // the string template.
            appendLine("圆心：${centerLat?.fmt(5)}°N, ${centerLng?.fmt(5)}°E")
            append("半径：${radiusM?.fmt(1)} 米")
        }
        FenceType.POLYGON -> "类型：${vertices.size}边形\n" +
            vertices.mapIndexed { i, (lat, lng) ->
                "顶点${i+1}：${lat.fmt(5)}°N, ${lng.fmt(5)}°E"
            }.joinToString("\n")
    }

    companion object {
        fun createCircle(id: Long, lat: Double, lng: Double, radiusM: Double): FenceConfig =
            FenceConfig(id, FenceType.CIRCLE, centerLat = lat, centerLng = lng, radiusM = radiusM)

        fun createPolygon(id: Long, vertices: List<Pair<Double, Double>>): FenceConfig =
            FenceConfig(id, FenceType.POLYGON, vertices = vertices)

        /**
         * Locale.US forces a dot as the decimal separator, so 31.2 with five decimals gives
         * 31.20000.
         */
        private fun Double.fmt(decimals: Int): String =
            String.format(Locale.US, "%.${decimals}f", this)
    }
}
