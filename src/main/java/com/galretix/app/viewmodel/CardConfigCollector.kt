/*
 * Copies each card configuration emitted by the repository's cardConfig flow into the view model's
 * UI state, replacing the previous value.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.CardConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CardConfigCollector(
    private val model: MainViewModel
) : FlowCollector<CardConfig> {
    override suspend fun emit(value: CardConfig) {
        model._uiState.update { it.copy(cardConfig = value) }
    }
}
