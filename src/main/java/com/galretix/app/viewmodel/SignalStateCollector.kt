/*
 * Copies each signal state emitted by the BDPWI parser into the UI state, replacing the prior
 * value.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.protocol.SignalState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SignalStateCollector(
    private val model: MainViewModel
) : FlowCollector<SignalState> {
    override suspend fun emit(value: SignalState) {
        model._uiState.update { it.copy(signalState = value) }
    }
}
