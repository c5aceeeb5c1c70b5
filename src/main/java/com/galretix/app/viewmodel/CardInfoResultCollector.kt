/*
 * Saves the local card ID from each parsed card-info result and reports the outcome in the message
 * list. Each emission starts its own coroutine in the view model's scope, so emit returns without
 * waiting. A failed save shows an error instead of the confirmation.
 */
package com.galretix.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.galretix.app.data.protocol.CardInfoResult
import com.galretix.app.domain.model.ChatMessage
import com.galretix.app.domain.model.MessageType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class CardInfoResultCollector(
    private val model: MainViewModel
) : FlowCollector<CardInfoResult> {
    override suspend fun emit(value: CardInfoResult) {
        model.viewModelScope.launch {
            runCatching { model.repository.saveSelfCardId(value.cardId) }
                .onSuccess { model.appendMessage(ChatMessage("本机卡号已保存：${value.cardId}", "", MessageType.System, title = "本机卡号")) }
                .onFailure { model.showError(it.message ?: "保存本机卡号失败") }
        }
    }
}
