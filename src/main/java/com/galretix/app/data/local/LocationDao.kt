/*
 * Room queries over location_records: Flows that re-emit on table changes, plus suspend one-shot
 * reads, inserts and deletes. A day label is the millisecond timestamp divided by 1000 and shown
 * in SQLite localtime as YYYY-MM-DD, and every per-date query matches on that string.
 */
package com.galretix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galretix.app.domain.model.DailyStat
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {

    /** 按时间倒序获取所有记录 */
    @Query("SELECT * FROM location_records ORDER BY timestamp DESC")
    fun flowAll(): Flow<List<LocationRecord>>

    /** 按时间升序获取所有记录 */
    @Query("SELECT * FROM location_records ORDER BY timestamp ASC")
    suspend fun getAllAsc(): List<LocationRecord>

    /**
     * A record whose id already exists replaces that row, while id 0 gets a new generated id. The
     * returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: LocationRecord): Long

    /**
     * The default ABORT strategy throws when an id clashes instead of replacing the row.
     */
    @Insert
    suspend fun insertAll(records: List<LocationRecord>)

    @Query("DELETE FROM location_records")
    suspend fun deleteAll()

    /**
     * The label uses the device zone, so a fix at 23:30 UTC falls under the next day's label at
     * UTC+8.
     */
    @Query("DELETE FROM location_records WHERE date(timestamp / 1000, 'unixepoch', 'localtime') = :dateLabel")
    suspend fun deleteByDate(dateLabel: String)

    @Query("SELECT COUNT(*) FROM location_records")
    suspend fun getCount(): Int

    /**
     * MIN and MAX yield NULL on an empty table, hence the nullable Long.
     */
    @Query("SELECT MIN(timestamp) FROM location_records")
    suspend fun getFirstTimestamp(): Long?

    @Query("SELECT MAX(timestamp) FROM location_records")
    suspend fun getLastTimestamp(): Long?

    /** 每日汇总统计（Flow） */
    @Query("""
        SELECT date(timestamp / 1000, 'unixepoch', 'localtime') AS dateLabel,
               COUNT(*) AS count,
               MIN(timestamp) AS firstTs,
               MAX(timestamp) AS lastTs,
               SUM(alarmType IS NOT NULL) AS alarmCount
        FROM location_records
        GROUP BY dateLabel
        ORDER BY dateLabel DESC
    """)
    /**
     * The aliases map by name onto DailyStat. Each row adds 1 to alarmCount when alarmType is
     * non-null and 0 otherwise, so 5 fixes with 3 alarms give count 5 and alarmCount 3.
     */
    fun flowDailyStats(): Flow<List<DailyStat>>

    /** 获取指定日期的所有位置记录 */
    @Query("SELECT * FROM location_records WHERE date(timestamp / 1000, 'unixepoch', 'localtime') = :dateLabel ORDER BY timestamp ASC")
    fun flowByDate(dateLabel: String): Flow<List<LocationRecord>>

    @Query("SELECT * FROM location_records ORDER BY timestamp DESC")
    suspend fun getAll(): List<LocationRecord>

    @Query("SELECT * FROM location_records WHERE date(timestamp / 1000, 'unixepoch', 'localtime') = :dateLabel ORDER BY timestamp ASC")
    suspend fun getByDate(dateLabel: String): List<LocationRecord>
}
