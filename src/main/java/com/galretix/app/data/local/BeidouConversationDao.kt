package com.galretix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BeidouConversationDao {

    /** 按时间倒序获取全部记录 */
    @Query("SELECT * FROM beidou_conversation_records ORDER BY createdAt DESC")
    fun flowAll(): Flow<List<BeidouConversationRecord>>

    /**
     * 插入消息记录。dedupeKey 有 UNIQUE 约束。
     * OnConflictStrategy.IGNORE = SQL "INSERT OR IGNORE"：重复时静默跳过。
     * 返回值：大于 0 = 真的插入了；-1 = 重复被跳过。
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(record: BeidouConversationRecord): Long

    /**
     * 把残留的 SENDING 消息改成 SENT_UNKNOWN。
     * 前缀匹配 LIKE 'SENDING%'。
     * 返回受影响行数。
     */
    @Query("UPDATE beidou_conversation_records SET status = 'SENT_UNKNOWN' WHERE status LIKE 'SENDING%'")
    suspend fun markPendingSentUnknown(): Int

    /**
     * 把**最早一条 SENDING** 改成给定状态。
     *
     * @param status 新状态字段
     * @param errorCode 失败时的错误码；成功时传 0
     * @return 受影响行数：0 = 没找到 SENDING
     */
    @Query(
        """
        UPDATE beidou_conversation_records
        SET status = :status, errorCode = :errorCode
        WHERE id = (
            SELECT id FROM beidou_conversation_records
            WHERE status LIKE 'SENDING%'
            ORDER BY createdAt ASC
            LIMIT 1
        )
        """
    )
    /**
     * If nothing matches, the subquery yields NULL and no row changes. Each result goes to the
     * oldest pending record, so results must come back in send order. Rows with equal createdAt
     * have no defined order. SQLite LIKE ignores ASCII case.
     */
    suspend fun updateEarliestPendingSent(status: String, errorCode: Int): Int

    @Query("DELETE FROM beidou_conversation_records")
    suspend fun deleteAll()
}
