/*
 * Wraps LocationDao so callers get live flows of all records, daily stats and one date's records,
 * while the one-shot suspend reads and writes catch any exception and return an empty list, zero,
 * a null pair or nothing instead. Fence alarms are stored as ordinary records marked with source
 * "ALARM" and an alarm type. exportCsv reads one date's records through getByDate and writes them
 * as a CSV stream.
 */
package com.galretix.app.data.repository

import com.galretix.app.data.local.LocationDao
import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.DailyStat
import com.galretix.app.domain.model.FenceAlarm
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class LocationRepository @Inject constructor(
    private val locationDao: LocationDao
) {
    val allRecords: Flow<List<LocationRecord>> = locationDao.flowAll()
    private val dailyStats: Flow<List<DailyStat>> = locationDao.flowDailyStats()

    suspend fun insert(record: LocationRecord) {
        try {
            locationDao.insert(record)
        } catch (e: Exception) {
            // 存储失败不影响定位主流程
        }
    }

    /** 将地理围栏告警事件保存为带标记的轨迹点 */
    suspend fun insertAlarmPoint(alarm: FenceAlarm) {
        // These strings are the ones exportCsv matches on to choose the alarm text, so renaming
        // either one would leave that column blank.
        val typeStr = when (alarm.type) {
            FenceAlarm.AlarmType.ENTER -> "ENTER"
            FenceAlarm.AlarmType.EXIT -> "EXIT"
        }
        // rawFrame is empty here, so an exported alarm row shows "" in the raw frame column.
        val record = LocationRecord(
            timestamp = alarm.timestamp,
            latitude = alarm.lat,
            longitude = alarm.lng,
            source = "ALARM",
            rawFrame = "",
            alarmType = typeStr
        )
        try {
            locationDao.insert(record)
        } catch (e: Exception) {}
    }

    suspend fun getAllAsc(): List<LocationRecord> {
        return try {
            locationDao.getAllAsc()
        } catch (e: Exception) { emptyList() }
    }

    suspend fun getCount(): Int {
        return try {
            locationDao.getCount()
        } catch (e: Exception) { 0 }
    }

    suspend fun getTimeRange(): Pair<Long?, Long?> {
        return try {
            // The two timestamps come from separate DAO calls, and if either one throws, both come
            // back as null.
            locationDao.getFirstTimestamp() to locationDao.getLastTimestamp()
        } catch (e: Exception) { null to null }
    }

    suspend fun deleteAll() {
        try {
            locationDao.deleteAll()
        } catch (e: Exception) {}
    }

    fun getDailyStats(): Flow<List<DailyStat>> = dailyStats

    fun flowByDate(dateLabel: String): Flow<List<LocationRecord>> =
        locationDao.flowByDate(dateLabel)

    suspend fun getByDate(dateLabel: String): List<LocationRecord> {
        return try {
            locationDao.getByDate(dateLabel)
        } catch (e: Exception) { emptyList() }
    }

    suspend fun deleteByDate(dateLabel: String) {
        try {
            locationDao.deleteByDate(dateLabel)
        } catch (e: Exception) {}
    }

    suspend fun exportCsv(outputStream: OutputStream, dateLabel: String) {
        val records = getByDate(dateLabel)
        // Times use the JVM default time zone, so the same file exported on devices set to
        // different zones shows different clock times.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // 写入 UTF-8 BOM；原始帧字段用双引号包裹，内部双引号转义
        OutputStreamWriter(outputStream, Charsets.UTF_8).use { w ->
            w.write("\uFEFF")
            w.write("序号,时间,纬度,经度,数据来源,原始帧,报警\n")
            records.forEachIndexed { idx, r ->
                val time = fmt.format(Date(r.timestamp))
                // Doubling quotes keeps one field intact even if the frame contains quotes or
                // commas, e.g. a"b is written as "a""b".
                val rawFrame = r.rawFrame.replace("\"", "\"\"")
                val alarmText = when (r.alarmType) {
                    "ENTER" -> "进入围栏"
                    "EXIT" -> "离开围栏"
                    else -> ""
                }
                // idx + 1 gives 1-based row numbers, so the first record is numbered 1.
                w.write("${idx + 1},$time,${r.latitude},${r.longitude},${r.source},\"$rawFrame\",$alarmText\n")
            }
            // use closes the writer, which also closes the caller's outputStream.
            w.flush()
        }
    }
}
