/*
 * Sets or clears the pending fence alarm in UI state and stores every non-null alarm as an alarm
 * point. A null emission only clears the alarm.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.FenceAlarm
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FenceAlarmCollector(
    private val model: MainViewModel
) : FlowCollector<FenceAlarm?> {
    override suspend fun emit(value: FenceAlarm?) {
        model._uiState.update { it.copy(pendingAlarm = value) }
        if (value != null) {
            model.locationRepository.insertAlarmPoint(value)
        }
    }
}
