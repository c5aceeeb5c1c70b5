/*
 * Sets the self or target card ID through the repository; both functions suspend, so callers need
 * a coroutine, and each returns a ChatMessage.
 */
package com.galretix.app.domain.usecase

import com.galretix.app.data.repository.BeidouRepository
import com.galretix.app.domain.model.ChatMessage

import javax.inject.Inject

/**
 * 设置卡号用例
 */
class SetCardIdUseCase @Inject constructor(
    private val repository: BeidouRepository
) {
    suspend fun self(cardId: String): ChatMessage = repository.setSelfCard(cardId)
    suspend fun target(cardId: String): ChatMessage = repository.setTargetCard(cardId)
}
