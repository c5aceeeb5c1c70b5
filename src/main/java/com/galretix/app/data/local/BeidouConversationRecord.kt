package com.galretix.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 北斗通信记录表。每条记录 = 用户发的一条短报文 OR 用户收到的一条短报文。
 *
 * 字段里的枚举类型（direction / category / status）以**字符串**存储。
 */
@Entity(
    tableName = "beidou_conversation_records",
    indices = [
        Index(value = ["dedupeKey"], unique = true, name = "idx_conversation_dedupe"),
        Index(value = ["createdAt"], name = "idx_conversation_created"),
    ],
)
/**
 * Status values must keep the 'SENDING' prefix and the 'SENT_UNKNOWN' text that the DAO queries
 * match. Index names match MIGRATION_2_3, and an id of 0 makes Room generate one.
 */
data class BeidouConversationRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    /** epoch millis */
    val createdAt: Long,
    /** "INCOMING" / "OUTGOING" */
    val direction: String,
    /** 本会话对端卡号 */
    val peerCardId: String,
    /** 业务内容 */
    val content: String,
    /** 消息类别 */
    val category: String,
    /** 消息状态 */
    val status: String,
    /** 协议 */
    val protocol: String,
    /** 原始帧 */
    val rawFrame: String,
    /** 去重键，可为 null */
    val dedupeKey: String? = null,
    /** 发送失败码；默认为 0 */
    val errorCode: Int = 0,
)
