/*
 * Carries a display category with the text shown for one message.
 */
package com.galretix.app.data.protocol

data class ConversationMessageContent(
    val category: String,
    val content: String
)
