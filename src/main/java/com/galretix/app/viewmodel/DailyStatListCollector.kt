/*
 * Stores each emitted list of daily location statistics in the UI state, replacing the previous
 * list as a whole.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.DailyStat
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DailyStatListCollector(
    private val model: MainViewModel
) : FlowCollector<List<DailyStat>> {
    override suspend fun emit(value: List<DailyStat>) {
        model._uiState.update { it.copy(dailyStats = value) }
    }
}
