/*
 * Writes each location record decoded by the frame decoder into the location repository without
 * touching UI state.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.local.LocationRecord
import kotlinx.coroutines.flow.FlowCollector

internal class LocationRecordInserter(
    private val model: MainViewModel
) : FlowCollector<LocationRecord> {
    override suspend fun emit(value: LocationRecord) {
        model.locationRepository.insert(value)
    }
}
