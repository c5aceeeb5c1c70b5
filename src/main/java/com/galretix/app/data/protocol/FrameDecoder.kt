/*
 * Turns one trimmed line of device output into a ChatMessage with a type and title, and publishes
 * any coordinates it finds on locationEvents. decode tries readings in a fixed order:
 * short-message envelopes (which may hold a compact location report), then $-prefixed sentences
 * (card replies, NMEA positions, raw frames), then battery, alarm, fence-config and keyword
 * checks, with a generic received message as the fallback. Each branch returns at once, so the
 * first match wins and the order decides the title.
 */
package com.galretix.app.data.protocol

import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.ChatMessage
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.domain.model.MessageType

import java.util.Locale

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

@Singleton
class FrameDecoder @Inject constructor() {

    /**
     * tryEmit never suspends: with no replay, records emitted while nobody collects are not kept,
     * and once a lagging collector fills the 64 extra slots, further emits fail and those records
     * are dropped.
     */
    private val _locationEvents = MutableSharedFlow<LocationRecord>(extraBufferCapacity = 64)
    val locationEvents: SharedFlow<LocationRecord> = _locationEvents

    fun decode(line: String): ChatMessage {
        // Trimming strips surrounding whitespace such as a trailing CR; the trimmed text is also
        // what every returned message stores as rawFrame.
        val rawLine = line.trim()
        // A BDTCI or BDTXR envelope wins over every other reading; its text is then read either as
        // a location report or as a plain short message.
        decodeShortMessage(rawLine)?.let { content ->
            val locationReport = LocationReportParser.parse(content)
            if (locationReport != null) {
                // One timestamp for the whole report, so all of its points carry the same receive
                // time.
                val receivedAt = System.currentTimeMillis()
                locationReport.points.forEach { point ->
                    _locationEvents.tryEmit(
                        LocationRecord(
                            timestamp = receivedAt,
                            latitude = point.latitude,
                            longitude = point.longitude,
                            source = "LOCATION_REPORT",
                            rawFrame = rawLine
                        )
                    )
                }
                // The title shows the sequence zero-padded, e.g. sequence 7 gives D07.
                return ChatMessage(
                    content = LocationReportParser.format(locationReport),
                    rawFrame = rawLine,
                    type = MessageType.Received,
                    title = "定位上报 D${locationReport.sequence.toString().padStart(2, '0')}"
                )
            }

            return ChatMessage(
                content = content,
                rawFrame = rawLine,
                type = MessageType.Received,
                title = "收到短消息"
            )
        }

        val lower = rawLine.lowercase()

        if (rawLine.startsWith("$")) {
            val sentenceId = rawLine.removePrefix("$").take(5).uppercase()
            // Only the first five characters after $ are compared; these card-number replies
            // return before NMEA parsing is tried.
            if (sentenceId.startsWith("BDICI") || sentenceId.startsWith("ICICA") || sentenceId.startsWith("BDICP")) {
                return ChatMessage(
                    content = rawLine,
                    rawFrame = rawLine,
                    type = MessageType.System,
                    title = "本机卡号"
                )
            }

            val parsed = parseNmeaLocation(rawLine)
            if (parsed != null) {
                val loc = parsed.second
                if (loc != null) {
                    _locationEvents.tryEmit(
                        LocationRecord(
                            timestamp = System.currentTimeMillis(),
                            latitude = loc.latitude,
                            longitude = loc.longitude,
                            source = "NMEA",
                            rawFrame = rawLine
                        )
                    )
                }
                return ChatMessage(
                    content = parsed.first,
                    rawFrame = rawLine,
                    type = MessageType.Received,
                    title = "定位数据"
                )
            }

            return ChatMessage(
                content = rawLine,
                rawFrame = rawLine,
                type = MessageType.Raw,
                title = "原始北斗帧"
            )
        }

        // Battery is checked before the keyword tests, so a battery line that also contains words
        // like mode or sent is still titled as battery.
        val battery = parseBattery(rawLine)
        if (battery != null) {
            return ChatMessage(
                content = rawLine,
                rawFrame = rawLine,
                type = MessageType.System,
                title = "电池电量",
                batteryPercent = battery
            )
        }

        if (rawLine.startsWith("ALARM:")) {
            return ChatMessage(
                content = rawLine,
                rawFrame = rawLine,
                type = MessageType.System,
                title = "围栏报警"
            )
        }

        if (rawLine.startsWith("FENCE_CFG:")) {
            return ChatMessage(
                content = rawLine,
                rawFrame = rawLine,
                type = MessageType.System,
                title = "围栏配置"
            )
        }

        // Sent / Send / SOS Sent → system log
        if (lower.contains("sos") && lower.contains("sent")) {
            return ChatMessage(
                content = rawLine,
                rawFrame = rawLine,
                type = MessageType.System,
                title = "SOS发送成功"
            )
        }

        // Must stay after the SOS check, or any SOS line containing sent would match here first;
        // as a substring test, send also matches longer words containing it.
        if (lower.contains("sent") || lower.contains("send")) {
            return ChatMessage(
                content = rawLine,
                rawFrame = rawLine,
                type = MessageType.System,
                title = "发送回执"
            )
        }

        // Self Card / Target Card → system
        if (lower.contains("target card")) {
            return ChatMessage(content = rawLine, rawFrame = rawLine, type = MessageType.System, title = "目标卡号")
        }
        if (lower.contains("self card")) {
            return ChatMessage(content = rawLine, rawFrame = rawLine, type = MessageType.System, title = "自身卡号")
        }

        // Checked before the mode test, so a report reply that mentions enabled keeps the
        // report-status title.
        if (lower.startsWith("report ") || lower.startsWith("invalid report ")) {
            return ChatMessage(content = rawLine, rawFrame = rawLine, type = MessageType.System, title = "上报状态")
        }

        // Mode / ready / enabled output → device status
        if (lower.contains("mode") || lower.contains("ready") || lower.contains("enabled")) {
            return ChatMessage(content = rawLine, rawFrame = rawLine, type = MessageType.System, title = "设备状态")
        }

        // Default: treat everything else as received message
        return ChatMessage(
            content = rawLine,
            rawFrame = rawLine,
            type = MessageType.Received,
            title = "设备消息"
        )
    }

    /**
     * Returns envelope text only for the BDTCI and BDTXR protocols; a line with no envelope or
     * another protocol gives null and falls through to the other readings.
     */
    private fun decodeShortMessage(rawLine: String): String? {
        val envelope = ShortMessageEnvelopeParser.parse(rawLine) ?: return null
        return when (envelope.protocol) {
            "BDTCI", "BDTXR" -> envelope.text
            else -> null
        }
    }

    /**
     * Expects $ and uppercase letters, then lazily skips non-* characters up to the first
     * ddmm.mmm,N|S,dddmm.mmm,E|W pair; each minute group takes exactly two digits before the
     * point, so degrees get the digits ahead of them.
     */
    private val nmeaLocationPattern = Regex(
        """\$[A-Z]+[^*]*?(\d{2,4})(\d{2}\.\d+),([NS]),(\d{3,5})(\d{2}\.\d+),([EW])"""
    )

    private fun parseNmeaLocation(raw: String): Pair<String, LocationPoint?>? {
        val match = nmeaLocationPattern.find(raw) ?: return null
        val latDeg = match.groupValues[1].toDoubleOrNull() ?: return null
        val latMin = match.groupValues[2].toDoubleOrNull() ?: return null
        val latDir = match.groupValues[3]
        val lngDeg = match.groupValues[4].toDoubleOrNull() ?: return null
        val lngMin = match.groupValues[5].toDoubleOrNull() ?: return null
        val lngDir = match.groupValues[6]

        // Degrees-minutes to decimal degrees: 3958.1234,N gives 39 + 58.1234/60 = 39.968723, and
        // 11620.5678,E gives 116 + 20.5678/60 = 116.342797.
        val lat = latDeg + latMin / 60.0
        val lng = lngDeg + lngMin / 60.0

        // The display text keeps unsigned values with the hemisphere letter, while the
        // LocationPoint below is signed, with south and west negative.
        val content = String.format(
            Locale.US,
            "\u7eac\u5ea6: %.6f\u00b0%s\n经度: %.6f\u00b0%s",
            lat, latDir, lng, lngDir
        )
        val location = LocationPoint(
            latitude = if (latDir == "S") -lat else lat,
            longitude = if (lngDir == "W") -lng else lng
        )

        return content to location
    }

    /**
     * Tried in order: value, mV, then a percentage; value, mV, then a second number with no
     * percent sign; and a loose form allowing any text between.
     */
    private val batteryPatterns = listOf(
        Regex("""(?i)battery[:\s]+\s*(\d+)\s*mV[\s,]+(\d+)\s*%"""),
        Regex("""(?i)battery[:\s]+\s*(\d+)\s+mV[\s,]+(\d+)"""),
        Regex("""(?i)battery.*?(\d+)\s*mV.*?(\d+)\s*%""")
    )

    private fun parseBattery(raw: String): Int? {
        batteryPatterns.forEach { pattern ->
            val match = pattern.find(raw)
            if (match != null) {
                // Group 2 (the percentage or second number) is preferred; if it does not parse as
                // Int, group 1, the millivolt value, is returned. Example: Battery: 3900 mV, 85%
                // gives 85.
                return match.groupValues.getOrNull(2)?.toIntOrNull()
                    ?: match.groupValues.getOrNull(1)?.toIntOrNull()
            }
        }
        // Last resort: any line with battery and a percent sign yields the first number directly
        // before %, or null if there is none.
        val loose = Regex("""(?i)battery""").containsMatchIn(raw) && raw.contains("%")
        if (loose) {
            return Regex("""(\d+)\s*%""").find(raw)?.groupValues?.get(1)?.toIntOrNull()
        }
        return null
    }

    companion object {
        /**
         * Exposed statically; decode itself only titles FENCE_CFG lines and does not parse them.
         */
        fun parseFenceConfig(line: String): FenceConfig? =
            FenceProtocol.parseFenceConfig(line)
    }
}
