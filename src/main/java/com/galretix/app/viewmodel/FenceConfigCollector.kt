/*
 * Mirrors each emitted list of fence configs into the view model's UI state.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.FenceConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FenceConfigCollector(
    private val model: MainViewModel,
) : FlowCollector<List<FenceConfig>> {
    override suspend fun emit(value: List<FenceConfig>) {
        // Replaces the whole previous list; update applies the copy atomically, keeping other
        // fields.
        model._uiState.update { it.copy(fenceConfigs = value) }
    }
}
