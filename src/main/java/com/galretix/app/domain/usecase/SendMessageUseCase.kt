/*
 * Sends text to a target card ID through the repository and returns the resulting ChatMessage,
 * adding no logic of its own.
 */
package com.galretix.app.domain.usecase

import com.galretix.app.data.repository.BeidouRepository
import com.galretix.app.domain.model.ChatMessage

import javax.inject.Inject

/**
 * 发送文本消息用例
 */
class SendMessageUseCase @Inject constructor(
    private val repository: BeidouRepository
) {
    operator fun invoke(targetCardId: String, text: String): ChatMessage =
        repository.sendText(targetCardId, text)
}
