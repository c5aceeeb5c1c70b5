/*
 * Publishes each Bluetooth device list from the repository into the UI state, replacing the
 * previous list as a whole.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.BtDevice
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeviceListCollector(
    private val model: MainViewModel
) : FlowCollector<List<BtDevice>> {
    override suspend fun emit(value: List<BtDevice>) {
        model._uiState.update { it.copy(devices = value) }
    }
}
