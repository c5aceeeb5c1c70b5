/*
 * Holds a snapshot of beam signal readings and derives the ten strongest beams and a status label
 * from the excellent-beam count, then the level.
 */
package com.galretix.app.data.protocol

data class SignalState(
    val beams: List<BeamSignal> = emptyList(),
    val maxCnr: Int = 0,
    val level: Int = 0,
    val bestBeamNumber: Int? = null,
    val excellentBeamCount: Int = 0,
    val lastRawFrame: String = "",
    val lastUpdatedAt: Long = 0L
) {
    /**
     * Beams with equal cnr are ordered by ascending beam number.
     */
    val topBeams: List<BeamSignal>
        get() = beams.sortedWith(
            compareByDescending<BeamSignal> { it.cnr }.thenBy { it.beamNumber }
        ).take(10)

    val statusLabel: String
        get() = when {
            beams.isEmpty() -> "检测中"
            excellentBeamCount >= 3 -> "环境优秀"
            excellentBeamCount >= 1 -> "环境良好"
            level >= 3 -> "信号可用"
            level >= 1 -> "信号较弱"
            else -> "无信号"
        }
}
