/*
 * Result of a send attempt: success flag, error code, raw frame.
 */
package com.galretix.app.data.protocol

data class SendAck(
  val success: Boolean,
  val errorCode: Int,
  val rawFrame: String
)
