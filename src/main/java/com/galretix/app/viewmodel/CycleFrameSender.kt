/*
 * Sends one tracked text to a fixed card through the view model, turning any thrown failure into
 * null.
 */
package com.galretix.app.viewmodel

import com.galretix.app.domain.model.ChatMessage

internal class CycleFrameSender(
    private val model: MainViewModel,
    private val targetCardId: String,
    private val text: String,
) {
    suspend fun send(): ChatMessage? = runCatching {
        model.sendTrackedText(targetCardId, text)
    }.getOrNull()
}
