package com.galretix.app.data.protocol

import com.galretix.app.domain.model.AppMode

/**
 * Pure mapping from one UART response line to an observed module { mode,
 * rdOutputEnabled } pair. `null` means "no mode signal on this line".
 *
 * The ordering of the checks matters: the first matching rule wins.
 */
object DeviceModeReducer {

    fun reduce(currentReady: Boolean, line: String): Pair<AppMode, Boolean>? {
        val low = line.lowercase()
        return when {
            "current mode: rd" in low -> AppMode.RD to currentReady
            "current mode: rn" in low -> AppMode.RN to false
            "rd txr output enabled" in low -> AppMode.RD to true
            "switched to rd mode" in low ||
                "already in rd mode" in low ||
                "default mode: rd" in low -> AppMode.RD to currentReady
            "switched to rn mode" in low ||
                "already in rn mode" in low ||
                "rn rd standby ready" in low -> AppMode.RN to false
            else -> null
        }
    }
}
