package com.galretix.app.data.protocol

/**
 * 北斗设备协议的常量与纯函数，无 I/O。
 */
object BeidouProtocol {

    /** 单条消息字节上限：≤ 24 字节。 */
    const val MAX_MESSAGE_BYTES = 24

    /** 按 UTF-8 计算一条消息占用字节数（中文 3 字节/汉字）。 */
    fun messageBytes(text: String): Int = text.toByteArray(Charsets.UTF_8).size

    /** IC 卡号合法性：纯数字、长度 4–12。 */
    fun isValidCardId(cardId: String): Boolean =
        cardId.length in 4..12 && cardId.all { it.isDigit() }
}
