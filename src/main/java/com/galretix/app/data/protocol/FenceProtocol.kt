/*
 * Builds CRLF-terminated text commands that set, delete and list geofences on a device, and parses
 * the lines the device sends back into alarm and fence-config objects. Encoders format numbers
 * with Locale.US so decimals always use a dot. Each parser trims its line and returns null on any
 * malformed or missing field instead of throwing. parseFenceConfig picks a parser by prefix:
 * FENCE_CFG lines carry decimal degrees, while compact FC/FP/FQ lines carry digit-only
 * degree-minute values that compactNmeaToDecimal converts and round5 rounds.
 */
package com.galretix.app.data.protocol

import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.domain.model.FenceConfig
import java.util.Locale
import kotlin.math.round

/**
 * 电子围栏协议编解码
 */
object FenceProtocol {

    /**
     * 组装圆形围栏设置指令
     */
    fun encodeSetCircle(id: Long, lat: Double, lng: Double, radiusM: Double): String {
        // Coordinates get five decimals and the radius one, so lat 31.2304 is sent as "31.23040".
        return String.format(
            Locale.US,
            "set_fence:c,%d,%.5f,%.5f,%.1f\r\n",
            id, lat, lng, radiusM
        )
    }

    /**
     * 组装多边形围栏设置指令
     */
    fun encodeSetPolygon(id: Long, vertices: List<Pair<Double, Double>>): String {
        val coords = vertices.joinToString(",") { (lat, lng) ->
            String.format(Locale.US, "%.5f,%.5f", lat, lng)
        }
        // The vertex count comes before the flattened lat,lng values, so two vertices give
        // "set_fence:p,7,2,lat1,lng1,lat2,lng2".
        return "set_fence:p,$id,${vertices.size},$coords\r\n"
    }

    /**
     * 组装删除围栏指令
     */
    fun encodeDelete(id: Long): String = "del_fence:$id\r\n"

    /**
     * 组装查询围栏指令
     */
    fun encodeList(): String = "list_fence\r\n"

    /**
     * 解析设备侧围栏报警
     */
    fun parseAlarm(line: String): FenceAlarm? {
        val trimmed = line.trim()
        if (!trimmed.startsWith("ALARM:")) return null

        val parts = trimmed.substringAfter("ALARM:").split(",")
        // A type plus two fields passes here, but all three of FENCE, LAT and LNG must still be
        // present to pass the null check below.
        if (parts.size < 3) return null

        val type = when (parts[0].uppercase()) {
            "ENTER" -> FenceAlarm.AlarmType.ENTER
            "EXIT" -> FenceAlarm.AlarmType.EXIT
            else -> return null
        }

        var fenceId: Long? = null
        var lat: Double? = null
        var lng: Double? = null
        // Fields after the type are matched by prefix in any order; unknown fields are ignored,
        // and a repeated key keeps its last value.
        for (p in parts.drop(1)) {
            when {
                p.startsWith("FENCE:") -> fenceId = p.substringAfter("FENCE:").toLongOrNull()
                p.startsWith("LAT:") -> lat = p.substringAfter("LAT:").toDoubleOrNull()
                p.startsWith("LNG:") -> lng = p.substringAfter("LNG:").toDoubleOrNull()
            }
        }

        if (fenceId == null || lat == null || lng == null) return null
        return FenceAlarm(type, fenceId, lat, lng)
    }

    /**
     * 解析围栏配置回传。
     *
     * 支持紧凑格式：
     * `FC<id>,lat_nmea,lng_nmea,radius`
     * `FP<id>,lat1_nmea,lng1_nmea,...`
     * `FQ<id>,base_lat_nmea,base_lng_nmea,dlat1,dlng1,...`
     *
     * 同时支持 `FENCE_CFG:` 格式。
     */
    fun parseFenceConfig(line: String): FenceConfig? {
        val trimmed = line.trim()
        // Compact prefixes are checked first; "FENCE_CFG:" starts with "FE", so it never matches
        // them.
        if (trimmed.startsWith("FC") || trimmed.startsWith("FP") || trimmed.startsWith("FQ")) {
            return parseCompactFenceConfig(trimmed)
        }
        if (!trimmed.startsWith("FENCE_CFG:")) return null

        val parts = trimmed.substringAfter("FENCE_CFG:").split(",")
        if (parts.size < 2) return null

        val type = parts[0].uppercase()
        val id = parts.getOrNull(1)?.toLongOrNull() ?: return null

        return when (type) {
            "C" -> parseCircleConfig(id, parts)
            "P" -> parsePolygonConfig(id, parts)
            else -> null
        }
    }

    private fun parseCircleConfig(id: Long, parts: List<String>): FenceConfig? {
        // Expected layout is type,id,lat,lng,radius; fields beyond the fifth are ignored.
        if (parts.size < 5) return null
        val lat = parts[2].toDoubleOrNull() ?: return null
        val lng = parts[3].toDoubleOrNull() ?: return null
        val radius = parts[4].toDoubleOrNull() ?: return null
        return FenceConfig(id, FenceConfig.FenceType.CIRCLE, lat, lng, radius)
    }

    private fun parsePolygonConfig(id: Long, parts: List<String>): FenceConfig? {
        if (parts.size < 4) return null
        val count = parts[2].toIntOrNull() ?: return null
        // Type, id and count come first, then two values per vertex, so a count of 3 needs at
        // least 9 parts.
        if (parts.size < 3 + count * 2) return null

        val vertices = ArrayList<Pair<Double, Double>>()
        for (index in 0 until count) {
            val lat = parts[3 + index * 2].toDoubleOrNull() ?: return null
            val lng = parts[4 + index * 2].toDoubleOrNull() ?: return null
            vertices.add(lat to lng)
        }
        return FenceConfig(id, FenceConfig.FenceType.POLYGON, vertices = vertices)
    }

    private fun parseCompactFenceConfig(text: String): FenceConfig? {
        if (text.length < 4 || text[0] != 'F') return null
        // Drops the two-letter prefix so that parts[0] is the id.
        val body = text.substring(2)
        val parts = body.split(',')
        // Only single-digit ids from 1 to 9 are accepted in compact form.
        val id = parts.firstOrNull()?.toLongOrNull()?.takeIf { it in 1L..9L } ?: return null

        return when (text[1]) {
            'C' -> {
                // Exactly id, latitude, longitude and radius; the radius must be positive.
                if (parts.size != 4) return null
                val lat = compactNmeaToDecimal(parts[1], 2) ?: return null
                val lng = compactNmeaToDecimal(parts[2], 3) ?: return null
                val radius = parts[3].toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
                FenceConfig(id, FenceConfig.FenceType.CIRCLE, lat, lng, radius)
            }

            'Q' -> {
                // Needs id, a base point and at least two offset pairs; the pairing check keeps
                // chunked(2) from producing a one-element chunk.
                if (parts.size < 7 || (parts.size - 3) % 2 != 0) return null
                val baseLat = compactNmeaToDecimal(parts[1], 2) ?: return null
                val baseLng = compactNmeaToDecimal(parts[2], 3) ?: return null
                val vertices = mutableListOf(baseLat to baseLng)
                parts.drop(3).chunked(2).forEach { pair ->
                    val dLat = pair[0].toIntOrNull()?.takeIf { it in -999..999 } ?: return null
                    val dLng = pair[1].toIntOrNull()?.takeIf { it in -999..999 } ?: return null
                    // Offsets are thousandths of a degree, so dLat 12 on a base of 31.20000 gives
                    // 31.21200.
                    vertices.add((baseLat + dLat * 0.001).round5() to (baseLng + dLng * 0.001).round5())
                }
                if (vertices.size < 3) return null
                FenceConfig(id, FenceConfig.FenceType.POLYGON, vertices = vertices)
            }

            'P' -> {
                val coordParts = parts.drop(1)
                // Needs at least three lat,lng pairs and no unpaired value.
                if (coordParts.size < 6 || coordParts.size % 2 != 0) return null
                val vertices = coordParts
                    .chunked(2)
                    .map { pair ->
                        val lat = compactNmeaToDecimal(pair[0], 2) ?: return null
                        val lng = compactNmeaToDecimal(pair[1], 3) ?: return null
                        lat to lng
                    }
                FenceConfig(id, FenceConfig.FenceType.POLYGON, vertices = vertices)
            }

            else -> null
        }
    }

    /**
     * 将纯数字的度分格式（度 + 4 位分×100，如 DDMMmm）转换为十进制度
     */
    private fun compactNmeaToDecimal(value: String, degreeDigits: Int): Double? {
        // Latitude takes 6 digits (DDMMmm) and longitude 7 (DDDMMmm); signs and decimal points are
        // rejected.
        if (value.length != degreeDigits + 4 || !value.all { it.isDigit() }) return null
        val degrees = value.substring(0, degreeDigits).toIntOrNull() ?: return null
        val minutesScaled = value.substring(degreeDigits).toIntOrNull() ?: return null
        val minutes = minutesScaled / 100.0
        if (minutes >= 60.0) return null
        // For "312345" with 2 degree digits: 31 degrees and 2345/100 = 23.45 minutes give 31 +
        // 0.390833 = 31.39083.
        return (degrees + minutes / 60.0).round5()
    }

    private fun Double.round5(): Double {
        val scale = 100_000.0
        // kotlin.math.round rounds to the nearest integer, with ties going to the even one, so the
        // result keeps five decimals.
        return round(this * scale) / scale
    }
}
