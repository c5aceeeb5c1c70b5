package com.galretix.app.data.protocol

import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.domain.model.FenceConfig

object ConversationMessageMapper {
    const val CATEGORY_TEXT = "TEXT"
    const val CATEGORY_LOCATION = "LOCATION"
    const val CATEGORY_FENCE = "FENCE"
    const val CATEGORY_ALARM = "ALARM"
    const val CATEGORY_SOS = ""
    const val CATEGORY_OTHER = "OTHER"

    private val TRANSMITTED_ALARM = Regex(
        "^FENCE:(ENTER|EXIT),ID:(\\d+),L:-?\\d+(?:\\.\\d+)?,N:-?\\d+(?:\\.\\d+)?$"
    )

    fun map(text: String, received: Boolean): ConversationMessageContent {
        val value = text.trim()

        LocationReportParser.parse(value)?.let {
            return ConversationMessageContent(CATEGORY_LOCATION, LocationReportParser.format(it))
        }

        FenceProtocol.parseFenceConfig(value)?.let { fence ->
            val prefix = if (received) "" else ""
            val content = when (fence.type) {
                FenceConfig.FenceType.CIRCLE -> {
                    "${prefix}${fence.id}${(fence.radiusM ?: 0.0).toInt()}"
                }
                FenceConfig.FenceType.POLYGON -> {
                    "$prefix${fence.vertices.size}${fence.id}"
                }
            }
            return ConversationMessageContent(CATEGORY_FENCE, content)
        }

        if (value.startsWith("ALARM:")) {
            val alarm = FenceProtocol.parseAlarm(value)
            val content = if (alarm == null) {
                ""
            } else {
                val prefix = if (alarm.type == FenceAlarm.AlarmType.ENTER) "" else ""
                "$prefix${alarm.fenceId}"
            }
            return ConversationMessageContent(CATEGORY_ALARM, content)
        }

        TRANSMITTED_ALARM.matchEntire(value)?.let { match ->
            val (typeText, fenceId) = match.destructured
            val prefix = if (typeText == "ENTER") "" else ""
            return ConversationMessageContent(CATEGORY_ALARM, "$prefix$fenceId")
        }

        if (value.equals("", ignoreCase = true)) {
            return ConversationMessageContent(CATEGORY_SOS, "")
        }

        return if (value.isEmpty()) {
            ConversationMessageContent(CATEGORY_OTHER, "无法解析的短报文")
        } else {
            ConversationMessageContent(CATEGORY_TEXT, value)
        }
    }
}
