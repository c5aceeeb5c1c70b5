/*
 * Sends every incoming chat message through the protocol parsers and the device-mode reducer, then
 * adds it to the message list. After that it flags SOS success and stores BDTCI/BDTXR frames as
 * received conversation records. The parsers and the reducer all see the same raw text, and they
 * run before the message is shown.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ChatMessageCollector(
    private val model: MainViewModel
) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        // A blank rawFrame (empty or whitespace only) falls back to the displayed content, so a
        // message built only from text is still parsed.
        val raw = value.rawFrame.ifBlank { value.content }
        model.bdpwiProtocolParser.onRawDataReceived(raw)
        model.fenceAlarmParser.onRawDataReceived(raw)
        model.cardInfoParser.onRawDataReceived(raw)
        model.bdfkiParser.onRawDataReceived(raw)
        model.updateDeviceModeFromLine(raw)
        model.appendMessage(value)
        // Exact title match; any other wording leaves pendingSosSuccess unchanged.
        if (value.title == "SOS发送成功") {
            model._uiState.update { it.copy(pendingSosSuccess = true) }
        }
        // Only BDTCI/BDTXR frames are stored as received conversation records.
        if (raw.contains("BDTCI", ignoreCase = true) ||
            raw.contains("BDTXR", ignoreCase = true)
        ) {
            model.conversationRepository.insertReceivedIfAbsent(raw)
        }
    }
}
