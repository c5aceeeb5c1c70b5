package com.galretix.app.data.protocol

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Extracts the device's own BeiDou card ID from incoming UART frames.
 *
 * Only frame types listed in [FRAME_TYPES] that also have a known card ID
 * offset in [cardIndexFor] produce a result.
 */
@Singleton
class CardInfoParser @Inject constructor() {

    private val _cardInfo = MutableSharedFlow<CardInfoResult>(extraBufferCapacity = 16)
    val cardInfo: SharedFlow<CardInfoResult> = _cardInfo

    companion object {
        // Frame types expected to contain the own card ID.
        private val FRAME_TYPES = setOf("BDICI", "ICICA", "BDICP")
    }

    @Synchronized
    fun onRawDataReceived(rawData: String) {
        val tokens = rawData
            .split(*charArrayOf())
            .map { it.trim().trimEnd(*charArrayOf()) }
            .filter { it.isNotBlank() }

        for (token in tokens) {
            val result = parse(token) ?: continue
            _cardInfo.tryEmit(result)
        }
    }

    /** Parses a single line; never emits. */
    fun parse(line: String): CardInfoResult? {
        val trimmed = line.trim()
        if (!trimmed.startsWith("$")) return null
        if (!checksumOk(trimmed)) return null

        val body = trimmed.removePrefix("$").substringBefore('*')
        val parts = body.split(',')
        val frameType = parts.getOrNull(0)?.uppercase() ?: return null
        if (frameType !in FRAME_TYPES) return null

        val cardIndex = cardIndexFor(frameType) ?: return null
        val cardId = parts.getOrNull(cardIndex)?.takeIf { it.isNotBlank() } ?: return null
        if (!BeidouProtocol.isValidCardId(cardId)) return null
        // Reject card IDs made up only of zeros.
        if (cardId.all { it == '0' }) return null
        return CardInfoResult(cardId = cardId, rawFrame = trimmed)
    }

    private fun checksumOk(raw: String): Boolean {
        val dollar = raw.indexOf('$')
        val star = raw.indexOf('*', dollar + 1)
        if (dollar < 0 || star < 0) return true
        val payload = raw.substring(dollar + 1, star)
        val expected = raw.substring(star + 1).trim().take(2).toIntOrNull(16) ?: return false
        var xor = 0
        for (c in payload) xor = xor xor c.code
        return xor == expected
    }

    /**
     * Returns the index of the card ID field within the parts list
     * (the frame type is at index 0), or null for frame types without
     * a known card ID offset.
     */
    private fun cardIndexFor(frameType: String): Int? = when (frameType) {
        "BDICP", "BDICI", "ICICA" -> 1
        else -> null
    }
}
