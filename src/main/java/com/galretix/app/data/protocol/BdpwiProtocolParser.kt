/*
 * Parses BDPWI signal frames into BeamSignal records and keeps the latest record for each beam
 * number in beamMap. Each accepted line replaces that beam's entry and rebuilds the whole
 * SignalState from all stored beams. checkTimeout and reset clear the map and the state together.
 * These two and onRawDataReceived are synchronized on the instance, so they never interleave, and
 * expiry happens only when checkTimeout is called.
 */
package com.galretix.app.data.protocol

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 信号报文解析器，输出为 StateFlow，带 3s 超时。
 *
 * 变长帧识别（字段 0 为帧类型；波束号取字段 1，不是数字时取字段 2）：
 *   Count=3                        IR=0         OR=0         CNR=Count[2]
 *   Count=5                        IR=Count[2]  OR=Count[3]  CNR=Count[4]
 *   Count=7 且字段 1 为 1..21 的波束号
 *                                  IR=Count[4]  OR=Count[5]  CNR=Count[6]
 *   Count=7 其余                   IR=Count[4]  OR=0         CNR=Count[5]
 *
 * [parseLine] 解析一行报文，成功返回 [BeamSignal]，失败返回 null。
 * [onRawDataReceived] 接收一段可能含多行的明文，累积到 [beamMap] 并重算聚合。
 *
 * 信号超过 [SIGNAL_TIMEOUT_MS] 未更新 → [checkTimeout] 把整组信号清空。
 * 聚合公式：
 *   maxCnr = max(cnr)                                       无有效数据时为 0
 *   level  = [levelFromCnr] (maxCnr)                        无有效数据时为 0
 */
@Singleton
class BdpwiProtocolParser @Inject constructor() {

    private val beamMap = mutableMapOf<Int, BeamSignal>()

    private val _signalState = MutableStateFlow(SignalState())
    val signalState: StateFlow<SignalState> = _signalState

    @Synchronized
    fun onRawDataReceived(rawData: String) {
        rawData.split(*charArrayOf())
            .map { it.trim().trimEnd(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .forEach { line ->
                parseLine(line)?.let { beam ->
                    beamMap[beam.beamNumber] = beam
                    _signalState.value = buildState(line)
                }
            }
    }

    /** 超时判定：超过 3s 未刷新则清零。 */
    @Synchronized
    fun checkTimeout(nowMs: Long = System.currentTimeMillis()) {
        val last = _signalState.value.lastUpdatedAt
        if (last == 0L) return
        // The timestamp belongs to the whole state, so one refreshing beam keeps older beams
        // listed. With last at 10_000, a call at 13_000 clears and one at 12_999 does not.
        if (nowMs - last >= SIGNAL_TIMEOUT_MS) {
            beamMap.clear()
            _signalState.value = SignalState()
        }
    }

    fun parseLine(line: String): BeamSignal? {
        // 本层不验校验和，只剥去 '$' 之前与 '*' 之后的部分
        val body = line.substringAfter('$', line).substringBefore('*').trim()
        val c = body.split(',')
        val type = c.getOrNull(0)?.uppercase() ?: return null
        if (type != "BDPWI") return null

        // Field 1 wins when numeric, and a non-numeric field 1 falls back to field 2. So in a
        // 3-field frame, field 2 serves as both beam and CNR.
        val beam = c.getOrNull(1)?.toIntOrNull()
            ?: c.getOrNull(2)?.toIntOrNull()
            ?: return null
        if (beam !in 1..21) return null

        val (ir, or, cnr) = when (c.size) {
            // Rates are clamped to 0..99 and CNR to 0..60, so a CNR of 75 becomes 60. An
            // unreadable rate becomes 0, but an unreadable CNR rejects the frame.
            3 -> Triple(0, 0, c[2].toIntOrNull()?.coerceIn(0, 60) ?: return null)
            5 -> Triple(
                c[2].toIntOrNull()?.coerceIn(0, 99) ?: 0,
                c[3].toIntOrNull()?.coerceIn(0, 99) ?: 0,
                c[4].toIntOrNull()?.coerceIn(0, 60) ?: return null
            )
            7 -> {
                val f2Beam = c.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..21 }
                if (f2Beam != null) {
                    Triple(
                        c[4].toIntOrNull()?.coerceIn(0, 99) ?: 0,
                        c[5].toIntOrNull()?.coerceIn(0, 99) ?: 0,
                        c[6].toIntOrNull()?.coerceIn(0, 60) ?: return null
                    )
                } else {
                    // Reached only when field 1 was non-numeric and the beam came from field 2.
                    // CNR is read from field 5, the second-to-last of seven.
                    Triple(
                        c.getOrNull(4)?.toIntOrNull()?.coerceIn(0, 99) ?: 0,
                        0,
                        c[c.size - 2].toIntOrNull()?.coerceIn(0, 60) ?: return null
                    )
                }
            }
            else -> return null
        }
        return BeamSignal(beam, ir, or, cnr)
    }

    @Synchronized
    fun reset() {
        beamMap.clear()
        _signalState.value = SignalState()
    }

    private fun buildState(lastRawFrame: String): SignalState {
        val beams = beamMap.values.sortedBy { it.beamNumber }
        // Beams are already sorted, and maxByOrNull keeps the first maximum, so a CNR tie goes to
        // the lower beam number.
        val best = beams.maxByOrNull { it.cnr }
        return SignalState(
            beams = beams,
            maxCnr = best?.cnr ?: 0,
            level = best?.level ?: 0,
            bestBeamNumber = best?.beamNumber,
            excellentBeamCount = beams.count { it.cnr >= 40 },
            lastRawFrame = lastRawFrame,
            lastUpdatedAt = System.currentTimeMillis()
        )
    }

    companion object {
        const val SIGNAL_TIMEOUT_MS = 3_000L  // 超 3 秒无更新 → 清零

        /** 按 CNR 分级：<0 → 0，<20 → 1，<30 → 2，<40 → 3，其余 → 4 */
        fun levelFromCnr(cnr: Int): Int = when {
            // Parsed CNR is clamped to 0..60, so beams from parseLine only reach levels 1 to 4; a
            // CNR of 35 gives level 3.
            cnr < 0 -> 0
            cnr < 20 -> 1
            cnr < 30 -> 2
            cnr < 40 -> 3
            else -> 4
        }
    }
}
