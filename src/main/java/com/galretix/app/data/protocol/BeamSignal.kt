/*
 * Holds one beam's parsed values with a timestamp taken at construction, and derives level from
 * cnr on each read using the parser's thresholds.
 */
package com.galretix.app.data.protocol

/** 单波束信号快照（变长帧下 IR/OR/CNR 字段的来源按帧形状动态定位）。 */
data class BeamSignal(
    val beamNumber: Int,        // 1..21
    val inboundRate: Int,       // 0..99
    val outboundRate: Int,      // 0..99
    val cnr: Int,               // 0..60
    val updatedAt: Long = System.currentTimeMillis()
) {
    val level: Int get() = BdpwiProtocolParser.levelFromCnr(cnr)
}
