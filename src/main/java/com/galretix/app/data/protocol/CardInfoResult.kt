/*
 * Pairs an accepted card ID with the trimmed frame that carried it.
 */
package com.galretix.app.data.protocol

data class CardInfoResult(
    val cardId: String,
    val rawFrame: String
)
