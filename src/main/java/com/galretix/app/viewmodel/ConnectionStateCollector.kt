/*
 * Mirrors each connection state into UI state and starts or stops the work that needs a
 * connection. Connected starts battery polling and queries the device mode. Every other state
 * stops battery polling and the cycle send loop.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.bluetooth.ConnectionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnectionStateCollector(
    private val model: MainViewModel
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        model._uiState.update { it.copy(connectionState = value) }
        if (value is ConnectionState.Connected) {
            model.startBatteryPolling()
            model.repository.queryMode()
        } else {
            model.stopBatteryPolling()
            model.stopCycleSend()
        }
    }
}
