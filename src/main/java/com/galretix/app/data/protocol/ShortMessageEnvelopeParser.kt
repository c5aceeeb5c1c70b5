/*
 * Turns one raw text frame into a ShortMessageEnvelope, or null when it cannot. parse trims the
 * input and picks a handler by the tag the frame contains, checked in the order BDTCI, BDTXR,
 * CCTXA. Each handler cuts out the hex payload, turns it into bytes with hexToBytes and decodes
 * them with decodeText. It then fills card IDs and frame time from the comma-separated body. A
 * missing or malformed payload makes the whole parse return null, while card IDs and times that
 * fail validation become empty strings.
 */
package com.galretix.app.data.protocol

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object ShortMessageEnvelopeParser {
  fun parse(rawInput: String): ShortMessageEnvelope? {
    val raw = rawInput.trim()
    if (raw.isEmpty()) return null

    // Tags match as case-insensitive substrings, so a frame that holds more than one tag goes to
    // the first branch listed.
    return when {
      raw.contains("BDTCI", ignoreCase = true) -> parseBdTci(raw)
      raw.contains("BDTXR", ignoreCase = true) -> parseBdTxr(raw)
      raw.contains("CCTXA", ignoreCase = true) -> parseCctxa(raw)
      else -> null
    }
  }

  private fun parseBdTci(raw: String): ShortMessageEnvelope? {
    val hex = extractBdTciHex(raw) ?: return null
    val text = decodeText(hexToBytes(hex) ?: return null)
    // The body is split from just after '$', so index 0 holds the tag token and the card fields
    // follow at indexes 1 and 2.
    val fields = splitBodyFields(raw)
    return ShortMessageEnvelope(
      protocol = "BDTCI",
      text = text,
      hex = hex,
      sourceCardId = asCardId(fields.getOrNull(1)),
      targetCardId = asCardId(fields.getOrNull(2)),
      frameTime = asFrameTime(fields.getOrNull(4)),
      rawFrame = raw
    )
  }

  private fun parseBdTxr(raw: String): ShortMessageEnvelope? {
    val hex = extractBdTxrHex(raw) ?: return null
    val text = decodeText(hexToBytes(hex) ?: return null)
    val fields = splitBodyFields(raw)
    // Field 2 is tried before field 1, and the first value that passes asCardId wins; if neither
    // passes, the result is empty.
    val sourceCardId = sequenceOf(fields.getOrNull(2), fields.getOrNull(1))
      .map(::asCardId)
      .firstOrNull { it.isNotEmpty() }
      .orEmpty()
    // Takes the first field anywhere in the body that is exactly six digits.
    val frameTime = fields.asSequence()
      .map(::asFrameTime)
      .firstOrNull { it.isNotEmpty() }
      .orEmpty()
    return ShortMessageEnvelope(
      protocol = "BDTXR",
      text = text,
      hex = hex,
      sourceCardId = sourceCardId,
      targetCardId = "",
      frameTime = frameTime,
      rawFrame = raw
    )
  }

  private fun parseCctxa(raw: String): ShortMessageEnvelope? {
    val body = bodyBetweenDollarAndStar(raw) ?: return null
    val tokens = body.split(",")
    // Needs at least five tokens, with token 0 equal to CCTXA. The target card comes from token 1
    // and must be valid, and the hex payload comes from token 4.
    if (tokens.size < 5 || tokens[0].uppercase() != "CCTXA") return null
    val targetCardId = asCardId(tokens.getOrNull(1))
    if (targetCardId.isEmpty()) return null
    val hex = tokens.getOrNull(4)?.trim().orEmpty()
    val text = decodeText(hexToBytes(hex) ?: return null)
    return ShortMessageEnvelope(
      protocol = "CCTXA",
      text = text,
      hex = hex,
      sourceCardId = "",
      targetCardId = targetCardId,
      frameTime = "",
      rawFrame = raw
    )
  }

  private fun extractBdTciHex(raw: String): String? {
    val start = raw.indexOf("BDTCI", ignoreCase = true)
    val star = raw.indexOf('*', start)
    if (start < 0 || star <= start) return null

    val body = raw.substring(start, star)
    var comma = 0
    var fieldStart = -1
    var codingOffset = 0
    body.forEachIndexed { index, ch ->
      if (ch == ',') {
        comma += 1
        // Coding type 3 puts one extra character in front of the hex payload
        if (comma == 5 && body.getOrNull(index + 1) == '3') {
          codingOffset = 1
        }
        // Only the seventh comma sets the start, and the payload runs to the '*', so any later
        // commas stay inside it.
        if (comma == 7 && fieldStart < 0) fieldStart = index + 1
      }
    }
    if (fieldStart < 0) return null
    return body.substring(fieldStart + codingOffset)
  }

  private fun extractBdTxrHex(raw: String): String? {
    val start = raw.indexOf("BDTXR", ignoreCase = true)
    val star = raw.indexOf('*', start)
    if (start < 0 || star <= start) return null
    // Searching backwards from the '*' makes the payload the last field before it.
    val lastComma = raw.lastIndexOf(',', star)
    // Rejects a last comma that lies before the tag, and an empty payload such as ",*".
    if (lastComma < start || lastComma + 1 >= star) return null
    return raw.substring(lastComma + 1, star)
  }

  private fun splitBodyFields(raw: String): List<String> {
    val body = bodyBetweenDollarAndStar(raw) ?: return emptyList()
    return body.split(",")
  }

  private fun asCardId(value: String?): String {
    val normalized = value?.trim().orEmpty()
    // For example " 0123456 " becomes "0123456", while "12AB" or a three-digit value becomes "".
    return if (normalized.length in 4..12 && normalized.all { it.isDigit() }) normalized else ""
  }

  private fun asFrameTime(value: String?): String {
    val normalized = value?.trim().orEmpty()
    return if (normalized.length == 6 && normalized.all { it.isDigit() }) normalized else ""
  }

  private fun bodyBetweenDollarAndStar(raw: String): String? {
    val dollar = raw.indexOf('$')
    // Without '$' the body starts at index 0, and without '*' it runs to the end; an empty body
    // yields null.
    val start = if (dollar >= 0) dollar + 1 else 0
    val star = raw.indexOf('*', startIndex = start)
    val end = if (star >= 0) star else raw.length
    if (end <= start) return null
    return raw.substring(start, end)
  }

  fun hexToBytes(hex: String): ByteArray? {
    // Empty or odd-length input, or any non-hex character, yields null; for example "4a6F" gives
    // the bytes 0x4A and 0x6F.
    if (hex.length < 2 || hex.length % 2 != 0) return null
    val bytes = ByteArray(hex.length / 2)
    for (i in bytes.indices) {
      val high = hex[i * 2].digitToIntOrNull(16) ?: return null
      val low = hex[i * 2 + 1].digitToIntOrNull(16) ?: return null
      bytes[i] = ((high shl 4) or low).toByte()
    }
    return bytes
  }

  fun decodeText(bytes: ByteArray): String {
    return try {
      // UTF-8 decoding is strict, so invalid sequences throw instead of becoming replacement
      // characters.
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (e: Exception) {
      // This fallback uses Charset.decode, which replaces undecodable bytes rather than throwing.
      val gb18030 = Charset.forName("GB18030")
      gb18030.decode(ByteBuffer.wrap(bytes)).toString()
    }
  }
}
