/*
 * One stored position fix with a millisecond timestamp, coordinates and source. rawFrame defaults
 * to empty, and a non-null alarmType marks an alarm.
 */
package com.galretix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_records")
data class LocationRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,      // 位置时间戳
    val latitude: Double,
    val longitude: Double,
    val source: String,       // 定位来源
    val rawFrame: String = "",
    /** 报警类型，可为 null。 */
    val alarmType: String? = null,
)
