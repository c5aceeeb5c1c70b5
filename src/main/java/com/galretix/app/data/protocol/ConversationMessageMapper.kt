/*
 * Turns a short-message text into a category and display string. The trimmed text is tried against
 * location report, fence config, ALARM-prefixed alarm, transmitted fence alarm, SOS and finally
 * plain text, and the first match decides. The received flag changes only the fence prefix.
 */
package com.galretix.app.data.protocol

import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.domain.model.FenceConfig

object ConversationMessageMapper {
    const val CATEGORY_TEXT = "TEXT"
    const val CATEGORY_LOCATION = "LOCATION"
    const val CATEGORY_FENCE = "FENCE"
    const val CATEGORY_ALARM = "ALARM"
    const val CATEGORY_SOS = "SOS"
    const val CATEGORY_OTHER = "OTHER"

    /**
     * Matches the whole form, e.g. FENCE:EXIT,ID:3,L:116.4,N:-39.9; the coordinates must be
     * numeric, but only the type and ID are captured.
     */
    private val TRANSMITTED_ALARM = Regex(
        "^FENCE:(ENTER|EXIT),ID:(\\d+),L:-?\\d+(?:\\.\\d+)?,N:-?\\d+(?:\\.\\d+)?$"
    )

    fun map(text: String, received: Boolean): ConversationMessageContent {
        val value = text.trim()

        LocationReportParser.parse(value)?.let {
            return ConversationMessageContent(CATEGORY_LOCATION, LocationReportParser.format(it))
        }

        FenceProtocol.parseFenceConfig(value)?.let { fence ->
            val prefix = if (received) "收到" else "发送"
            val content = when (fence.type) {
                FenceConfig.FenceType.CIRCLE -> {
                    "${prefix}圆形围栏 #${fence.id}，半径 ${(fence.radiusM ?: 0.0).toInt()} 米"
                }
                FenceConfig.FenceType.POLYGON -> {
                    "$prefix${fence.vertices.size}边形围栏 #${fence.id}"
                }
            }
            return ConversationMessageContent(CATEGORY_FENCE, content)
        }

        // Any text starting with ALARM: stays an alarm even when parseAlarm fails, so it never
        // falls through to plain text.
        if (value.startsWith("ALARM:")) {
            val alarm = FenceProtocol.parseAlarm(value)
            val content = if (alarm == null) {
                "无法解析的围栏报警"
            } else {
                val prefix = if (alarm.type == FenceAlarm.AlarmType.ENTER) "进入围栏 #" else "离开围栏 #"
                "$prefix${alarm.fenceId}"
            }
            return ConversationMessageContent(CATEGORY_ALARM, content)
        }

        TRANSMITTED_ALARM.matchEntire(value)?.let { match ->
            val (typeText, fenceId) = match.destructured
            val prefix = if (typeText == "ENTER") "进入围栏 #" else "离开围栏 #"
            return ConversationMessageContent(CATEGORY_ALARM, "$prefix$fenceId")
        }

        if (value.equals("SOS", ignoreCase = true)) {
            return ConversationMessageContent(CATEGORY_SOS, "SOS 紧急求救")
        }

        // Since value was trimmed, blank input arrives here empty and becomes OTHER rather than an
        // empty TEXT message.
        return if (value.isEmpty()) {
            ConversationMessageContent(CATEGORY_OTHER, "无法解析的短报文")
        } else {
            ConversationMessageContent(CATEGORY_TEXT, value)
        }
    }
}
