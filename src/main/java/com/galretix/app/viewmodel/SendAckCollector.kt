/*
 * Handles each send acknowledgement by posting a system chat message describing it, then recording
 * its success flag and error code in the conversation repository.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.protocol.SendAck
import com.galretix.app.domain.model.ChatMessage
import com.galretix.app.domain.model.MessageType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class SendAckCollector(
    private val model: MainViewModel,
) : FlowCollector<SendAck> {
    override suspend fun emit(value: SendAck) {
        model.appendMessage(
            ChatMessage(
                model.bdfkiParser.describeResult(value),
                "",
                MessageType.System,
                title = "北斗发送回执",
            )
        )
        // The chat message is appended before this lock is taken; only the repository update is
        // serialised with other users of the mutex.
        model.sendAckMutex.withLock {
            model.conversationRepository.updateSentAck(value.success, value.errorCode)
        }
    }
}
