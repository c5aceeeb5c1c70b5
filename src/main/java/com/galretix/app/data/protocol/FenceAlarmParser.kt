/*
 * Holds the latest alarm parsed from incoming lines. Unparsable lines leave it untouched, and
 * consume resets it to null once the alarm is handled.
 */
package com.galretix.app.data.protocol

import com.galretix.app.domain.model.FenceAlarm
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class FenceAlarmParser @Inject constructor() {

    private val _alarm = MutableStateFlow<FenceAlarm?>(null)
    val alarm: StateFlow<FenceAlarm?> = _alarm

    fun onRawDataReceived(line: String) {
        FenceProtocol.parseAlarm(line)?.let { _alarm.value = it }
    }

    fun consume() { _alarm.value = null }
}
