package com.galretix.app.domain.model

/** 单日统计（通讯次数 / 告警次数） */
data class DailyStat(
    val dateLabel: String,
    val count: Int,
    val firstTs: Long,
    val lastTs: Long,
    val alarmCount: Int = 0
)
