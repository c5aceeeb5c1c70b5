/*
 * Stores sent and received short messages through the DAO and exposes every record as one Flow. A
 * sent message is inserted as SENDING. updateSentAck then settles it as SUCCESS or FAILED, and
 * markPendingSentUnknown moves any record still pending to SENT_UNKNOWN. A received frame is
 * parsed into an envelope, and its text is mapped to content and a category. It is then stored
 * with the trimmed frame as its dedupe key. Every DAO call is wrapped so that failures come back
 * as -1, as false or as nothing, never as an exception.
 */
package com.galretix.app.data.repository

import com.galretix.app.data.local.BeidouConversationDao
import com.galretix.app.data.local.BeidouConversationRecord
import com.galretix.app.data.protocol.ConversationMessageMapper
import com.galretix.app.data.protocol.ShortMessageEnvelopeParser
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * 北斗通信会话持久化仓库
 *
 * 所有数据库操作均内置 try-catch，异常时不向外抛出。
 */
@Singleton
class BeidouConversationRepository @Inject constructor(
    private val dao: BeidouConversationDao
) {

    companion object {
        const val DIR_SENT = "OUTGOING"
        const val DIR_RECEIVED = "INCOMING"

        const val CATEGORY_TEXT = "TEXT"
        const val CATEGORY_LOCATION = "LOCATION"
        const val CATEGORY_SOS = "SOS"
        const val CATEGORY_ALARM = "ALARM"
        const val CATEGORY_FENCE = "FENCE"
        const val CATEGORY_OTHER = "OTHER"

        /**
         * The stored strings differ from some constant names: STATUS_PENDING is written as SENDING
         * and STATUS_UNKNOWN as SENT_UNKNOWN. Anything that reads the status column must compare
         * against these values.
         */
        const val STATUS_PENDING = "SENDING"
        const val STATUS_SUCCESS = "SUCCESS"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_RECEIVED = "RECEIVED"
        const val STATUS_UNKNOWN = "SENT_UNKNOWN"
    }

    /**
     * This Flow is taken once from dao.flowAll when the singleton is built and has no try-catch
     * around it, so errors reach whoever collects it.
     */
    val allRecords: Flow<List<BeidouConversationRecord>> = dao.flowAll()

    /** 插入一条已发送消息，返回数据库主键 ID，失败时返回 -1 */
    suspend fun insertSent(
        targetCardId: String,
        content: String,
        rawFrame: String,
        protocol: String,
        category: String = CATEGORY_TEXT
    ): Long {
        // New sends start as SENDING until updateSentAck or markPendingSentUnknown changes them.
        val record = BeidouConversationRecord(
            createdAt = System.currentTimeMillis(),
            direction = DIR_SENT,
            peerCardId = targetCardId,
            content = content,
            category = category,
            status = STATUS_PENDING,
            protocol = protocol,
            rawFrame = rawFrame,
            dedupeKey = null,
            errorCode = 0
        )
        // Failure returns the -1 sentinel, the same value insertReceivedIfAbsent treats as a
        // failed insert.
        return try {
            dao.insert(record)
        } catch (e: Exception) {
            -1L
        }
    }

    /** 收到 ACK 后更新最早 PENDING 的已发送记录状态 */
    suspend fun updateSentAck(success: Boolean, errorCode: Int = 0) {
        try {
            // The errorCode is passed through unchanged on both outcomes; with the default it is
            // 0.
            val status = if (success) STATUS_SUCCESS else STATUS_FAILED
            dao.updateEarliestPendingSent(status, errorCode)
        } catch (_: Exception) {}
    }

    /** 将仍为 PENDING 的已发送记录标记为 UNKNOWN */
    suspend fun markPendingSentUnknown() {
        try {
            dao.markPendingSentUnknown()
        } catch (_: Exception) {}
    }

    /**
     * 写入收到的消息。
     * 无法解析、插入结果为 -1 或发生异常时返回 false。
     */
    suspend fun insertReceivedIfAbsent(rawFrame: String): Boolean {
        // A frame that does not parse returns false before any mapping or DAO work, so it is never
        // recorded.
        val envelope = ShortMessageEnvelopeParser.parse(rawFrame) ?: return false
        // The trimmed copy goes to dedupeKey, while rawFrame keeps the frame exactly as
        // received.
        val rawPayload = rawFrame.trim()
        return try {
            // The mapping runs inside the try, so an exception from the mapper also yields false
            // instead of escaping.
            val mapped = ConversationMessageMapper.map(envelope.text, true)
            // Only a returned row id other than -1 counts as stored.
            dao.insert(
                BeidouConversationRecord(
                    createdAt = System.currentTimeMillis(),
                    direction = DIR_RECEIVED,
                    peerCardId = envelope.sourceCardId,
                    content = mapped.content,
                    category = mapped.category,
                    status = STATUS_RECEIVED,
                    protocol = envelope.protocol,
                    rawFrame = rawFrame,
                    dedupeKey = rawPayload
                )
            ) != -1L
        } catch (_: Exception) {
            false
        }
    }

    /** 清空所有记录 */
    suspend fun deleteAll() {
        try {
            dao.deleteAll()
        } catch (_: Exception) {}
    }
}
