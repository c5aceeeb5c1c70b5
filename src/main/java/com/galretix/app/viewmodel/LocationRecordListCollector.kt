/*
 * Keeps the UI state's location list and its count in step by setting both in one atomic update
 * from each emitted list.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.local.LocationRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LocationRecordListCollector(
    private val model: MainViewModel
) : FlowCollector<List<LocationRecord>> {
    override suspend fun emit(value: List<LocationRecord>) {
        model._uiState.update { it.copy(locationRecords = value, locationCount = value.size) }
    }
}
