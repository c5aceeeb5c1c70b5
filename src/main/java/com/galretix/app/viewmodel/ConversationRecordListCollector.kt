/*
 * Replaces the UI state's conversation record list with each list the conversation repository
 * emits, so the screen follows the stored records.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.local.BeidouConversationRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConversationRecordListCollector(
    private val model: MainViewModel
) : FlowCollector<List<BeidouConversationRecord>> {
    override suspend fun emit(value: List<BeidouConversationRecord>) {
        model._uiState.update { it.copy(conversationRecords = value) }
    }
}
