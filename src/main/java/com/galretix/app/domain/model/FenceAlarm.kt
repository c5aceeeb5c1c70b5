/*
 * Records a fence entry or exit at a coordinate, with a creation-time default, and builds the
 * title and message text for an alarm dialog from those fields.
 */
package com.galretix.app.domain.model

import java.util.Locale

data class FenceAlarm(
    val type: AlarmType,
    val fenceId: Long,
    val lat: Double,
    val lng: Double,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun typeLabel(): String = when (type) {
        AlarmType.ENTER -> "进入围栏"
        AlarmType.EXIT  -> "离开围栏"
    }

    fun dialogTitle(): String = "⚠️ 电子围栏报警"

    fun dialogMessage(): String {
        // Locale.US keeps a dot as the decimal separator; five decimals turn 31.2 into "31.20000".
        val latStr = "%.5f".format(Locale.US, lat)
        val lngStr = "%.5f".format(Locale.US, lng)
        return "${typeLabel()}\n围栏编号：#${fenceId}\n坐标：${latStr}°N, ${lngStr}°E"
    }

    enum class AlarmType { ENTER, EXIT }
}
