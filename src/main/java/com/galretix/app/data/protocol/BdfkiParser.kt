/*
 * Turns $BDFKI reply lines into SendAck values and publishes each accepted one on the acks flow.
 * onRawDataReceived breaks incoming text into trimmed, non-blank lines and emits whatever parse
 * returns for each, so malformed lines are dropped without notice. parse checks the prefix and the
 * XOR checksum, then takes the Y/N flag from field 3 and the integer code from field 4.
 * describeResult maps a SendAck to a display message.
 */
package com.galretix.app.data.protocol

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 盒子对发送命令的响应解析。
 *
 * acks 流每收到一条有效响应向外发一个 [SendAck]，呼入端据此弹提示。
 */
@Singleton
class BdfkiParser @Inject constructor() {

    /**
     * With no replay, acks emitted while nothing collects are lost. Once 16 are buffered for a
     * slow collector, tryEmit fails and further acks are dropped.
     */
    private val _acks = MutableSharedFlow<SendAck>(extraBufferCapacity = 16)
    val acks: SharedFlow<SendAck> = _acks

    @Synchronized
    fun onRawDataReceived(rawData: String) {
        rawData.split(*charArrayOf())
            .map { it.trim().trimEnd(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .forEach { line ->
                parse(line)?.let { _acks.tryEmit(it) }
            }
    }

    fun parse(line: String): SendAck? {
        val normalized = line.trim()
        if (!normalized.startsWith("\$BDFKI") && !normalized.uppercase().startsWith("\$BDFKI")) return null
        if (!checksumOk(normalized)) return null

        val body = normalized.removePrefix("$").substringBefore('*')
        val fields = body.split(',')
        // Rejects a longer tag such as $BDFKIX that still passed the prefix test.
        if (fields.isEmpty() || fields[0].uppercase() != "BDFKI") return null
        return when {
            fields.size < 5 -> null
            fields[3].trim().uppercase().let { it != "Y" && it != "N" } -> null
            else -> {
                val code = fields[4].trim().toIntOrNull() ?: return null
                SendAck(
                    success = fields[3].trim().uppercase() == "Y",
                    errorCode = code,
                    rawFrame = normalized
                )
            }
        }
    }

    private fun checksumOk(raw: String): Boolean {
        val start = raw.indexOf('$')
        val star = raw.indexOf('*', start + 1)
        // A frame without '*' is accepted unchecked. A '*' not followed by two readable hex digits
        // rejects the frame.
        if (start < 0 || star < 0) return true
        val payload = raw.substring(start + 1, star)
        val expected = raw.substring(star + 1).trim().take(2).toIntOrNull(16) ?: return false
        var sum = 0
        for (ch in payload) sum = sum xor ch.code
        return sum == expected
    }

    // 发送结果说明，按错误码区分
    fun describeResult(ack: SendAck): String = when {
        ack.success -> "发送成功"
        ack.errorCode == 1 -> "发送失败：发送频度未到"
        ack.errorCode == 5 -> "发送失败：未检测到 IC 卡"
        ack.errorCode == 11 -> "发送失败：卫星信号弱"
        else -> "发送失败（错误码 ${ack.errorCode}）"
    }

    companion object {
        const val MIN_CYCLE_INTERVAL_SEC = 60
    }
}
