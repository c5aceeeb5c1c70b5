/*
 * Parses and formats compact location reports of the form D<seq>|<latE4>,<lngE4>|<deltas>, with
 * coordinates as integers in ten-thousandths of a degree. parse builds the first point from the
 * absolute pair, then applies each four-character delta block to running totals, so every point
 * depends on the one before it; format turns the result into numbered display lines.
 */
package com.galretix.app.data.protocol

import java.util.Locale

object LocationReportParser {
    private val reportPattern = Regex("""^D(\d{1,2})\|(-?\d+),(-?\d+)\|(.*)$""")
    private val diffPattern = Regex("""[+-]\d[+-]\d""")

    fun parse(payload: String): LocationReport? {
        val match = reportPattern.matchEntire(payload.trim()) ?: return null
        val sequence = match.groupValues[1].toIntOrNull() ?: return null
        if (sequence !in 0..99) return null

        var latitudeE4 = match.groupValues[2].toIntOrNull() ?: return null
        var longitudeE4 = match.groupValues[3].toIntOrNull() ?: return null
        val diffs = match.groupValues[4]
        // Deltas come in blocks of latitude sign and digit then longitude sign and digit, so any
        // other length is rejected; empty deltas give a one-point report.
        if (diffs.length % 4 != 0) return null

        val points = mutableListOf(toPoint(latitudeE4, longitudeE4))
        // Example: D07|399081,1163975|+1-2+0+3 gives (39.9081, 116.3975), (39.9082, 116.3973),
        // (39.9082, 116.3976); a single bad block rejects the whole report.
        for (index in diffs.indices step 4) {
            val block = diffs.substring(index, index + 4)
            if (!diffPattern.matches(block)) return null

            latitudeE4 += signedDigit(block[0], block[1]) ?: return null
            longitudeE4 += signedDigit(block[2], block[3]) ?: return null
            points += toPoint(latitudeE4, longitudeE4)
        }

        return LocationReport(sequence, points)
    }

    fun format(report: LocationReport): String = buildString {
        append("序号: ")
        append(String.format(Locale.US, "%02d", report.sequence))
        append('\n')
        append("点数: ")
        append(report.points.size)
        report.points.forEachIndexed { index, point ->
            append('\n')
            append(index + 1)
            append(". ")
            append(String.format(Locale.US, "%.4f, %.4f", point.latitude, point.longitude))
        }
    }

    private fun signedDigit(sign: Char, value: Char): Int? {
        val number = value.digitToIntOrNull() ?: return null
        return when (sign) {
            '+' -> number
            '-' -> -number
            else -> null
        }
    }

    private fun toPoint(latitudeE4: Int, longitudeE4: Int): LocationPoint =
        LocationPoint(
            latitude = latitudeE4.toDouble() / 10_000.0,
            longitude = longitudeE4.toDouble() / 10_000.0
        )
}
