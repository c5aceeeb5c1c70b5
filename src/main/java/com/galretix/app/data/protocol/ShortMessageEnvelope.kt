/*
 * Decoded short message: protocol, text, hex payload, card IDs, time, raw frame.
 */
package com.galretix.app.data.protocol

data class ShortMessageEnvelope(
  val protocol: String,
  val text: String,
  val hex: String,
  val sourceCardId: String,
  val targetCardId: String,
  val frameTime: String,
  val rawFrame: String
)
