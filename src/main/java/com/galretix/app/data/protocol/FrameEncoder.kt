package com.galretix.app.data.protocol

import javax.inject.Inject

/**
 * Every command returned is a complete line ending in CRLF. Fence commands are built by
 * FenceProtocol.
 */
class FrameEncoder @Inject constructor() {

    /**
     * 短报文发送: $CCTXA,<target>,1,1,<HEX>*XX\r\n
     */
    fun encodeSendFrame(targetCardId: String, text: String): String {
        // Each UTF-8 byte becomes two uppercase hex digits, e.g. "Hi" gives "4869", and a CJK
        // character takes six digits.
        val hexText = text.toByteArray(Charsets.UTF_8).joinToString("") { "%02X".format(it) }
        val body = "CCTXA,$targetCardId,1,1,$hexText"
        // The checksum covers only the body, without the leading "$" or the "*".
        val checksum = body.xorChecksum()
        return "\$$body*$checksum\r\n"
    }

    // ---- 卡号配置 ----
    /** self <card_id> – 设置自身卡号 */
    fun setSelfCard(cardId: String): String = "self $cardId\r\n"
    /** target <card_id> – 设置发送目标卡号 */
    fun setTargetCard(cardId: String): String = "target $cardId\r\n"
    /** get self – 查询当前自身卡号 */
    fun getSelfCard(): String = "get self\r\n"
    /** get target – 查询当前发送目标卡号 */
    fun getTargetCard(): String = "get target\r\n"

    // ---- 模式 ----
    /** mode get – 查询当前模块模式 */
    fun getMode(): String = "mode get\r\n"

    // ---- 查询 ----
    /** cardword – 查询指令 */
    fun cardword(): String = "cardword\r\n"

    // ---- SOS 紧急报文 ----
    /** sos – 发送 SOS 报文 */
    fun sos(): String = "sos\r\n"

    // ---- 定时定距上报 (定位报文) ----
    /** report get – 查询当前上报设置 */
    fun reportGet(): String = "report get\r\n"
    /** report off – 关闭上报 */
    fun reportOff(): String = "report off\r\n"
    /** report sec <seconds> – 按秒定时上报 */
    fun reportTime(seconds: Int): String = "report sec $seconds\r\n"
    /** report dist <meters> – 按米定距上报 */
    fun reportDistance(meters: Int): String = "report dist $meters\r\n"

    // ---- 电池电量 ----
    /** battery – 查询电池电量 */
    fun battery(): String = "battery\r\n"

    // ---- 电子围栏 ----
    fun setFenceCircle(id: Long, lat: Double, lng: Double, radiusM: Double): String =
        FenceProtocol.encodeSetCircle(id, lat, lng, radiusM)

    fun setFencePolygon(id: Long, vertices: List<Pair<Double, Double>>): String =
        FenceProtocol.encodeSetPolygon(id, vertices)

    fun deleteFence(id: Long): String = FenceProtocol.encodeDelete(id)

    fun listFence(): String = FenceProtocol.encodeList()
}
