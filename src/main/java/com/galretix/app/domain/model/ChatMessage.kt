/*
 * Represents one message with its shown text, raw frame and type; id and timestamp default to a
 * fresh random UUID and the creation time.
 */
package com.galretix.app.domain.model

import java.util.UUID

data class ChatMessage(
    val content: String,
    val rawFrame: String,
    val type: MessageType,
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val title: String = "",       // 对端显示名称
    val batteryPercent: Int? = null  // 电池电量，null = 无电池信息
)
