/*
 * Connects the UI to the Bluetooth-attached module. It builds command strings with FrameEncoder or
 * FenceProtocol, writes them through BluetoothManager and returns a ChatMessage that describes the
 * outcome for display. Incoming lines are decoded into ChatMessage values by FrameDecoder. Card
 * ids and fence definitions persist in a Preferences DataStore, with the fences held as one JSON
 * array string. A failed write is handled in three ways: writeOrThrow throws IOException,
 * writeCommand returns a system message whose title is marked as failed, and a few calls ignore
 * the write result.
 */
package com.galretix.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galretix.app.data.bluetooth.BluetoothManager
import com.galretix.app.data.bluetooth.ConnectionState
import com.galretix.app.data.protocol.BeidouProtocol
import com.galretix.app.data.protocol.FenceProtocol
import com.galretix.app.data.protocol.FrameDecoder
import com.galretix.app.data.protocol.FrameEncoder
import com.galretix.app.data.protocol.ReportPolicy
import com.galretix.app.domain.model.AppMode
import com.galretix.app.domain.model.BtDevice
import com.galretix.app.domain.model.CardConfig
import com.galretix.app.domain.model.ChatMessage
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.domain.model.MessageType
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The extension delegate gives a single DataStore named beidou_settings, shared by the card ids
 * and the fence JSON.
 */
internal val Context.beidouDataStore: DataStore<Preferences> by preferencesDataStore(name = "beidou_settings")

@Singleton
class BeidouRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val bluetoothManager: BluetoothManager,
    private val frameEncoder: FrameEncoder,
    private val frameDecoder: FrameDecoder,
) {
    private val selfKey = stringPreferencesKey("self_card_id")
    private val targetKey = stringPreferencesKey("target_card_id")
    // This key holds the JSON text produced by serializeFenceConfigs, not separate fields.
    private val fenceConfigKey = stringPreferencesKey("fence_configs")

    val devices: StateFlow<List<BtDevice>> = bluetoothManager.devices
    val connectionState: StateFlow<ConnectionState> = bluetoothManager.connectionState
    // Each line from Bluetooth is decoded on its own, and the map runs separately for every
    // collector of this Flow.
    val incomingMessages: Flow<ChatMessage> = bluetoothManager.incomingLines.map { frameDecoder.decode(it) }
    // A missing key falls back to the matching field of a default CardConfig, built once for each
    // field.
    val cardConfig: Flow<CardConfig> = context.beidouDataStore.data.map { preferences ->
        CardConfig(
            selfCardId = preferences[selfKey] ?: CardConfig().selfCardId,
            targetCardId = preferences[targetKey] ?: CardConfig().targetCardId,
        )
    }
    // An absent key yields defaultFenceConfigs. A stored value that fails to parse yields the
    // empty list from parseFenceConfigs, not the defaults.
    val fenceConfigs: Flow<List<FenceConfig>> = context.beidouDataStore.data.map { preferences ->
        preferences[fenceConfigKey]?.let { parseFenceConfigs(it) } ?: defaultFenceConfigs
    }

    fun refreshDevices() {
        bluetoothManager.refreshPairedDevices()
    }

    fun connect(address: String) {
        bluetoothManager.connect(address)
    }

    fun disconnect() {
        bluetoothManager.disconnect()
    }

    // The steps run in order: validate, write to the device (throwing if the write returns false),
    // then persist. The stored id therefore changes only after a successful write.
    suspend fun setSelfCard(cardId: String): ChatMessage {
        require(BeidouProtocol.isValidCardId(cardId)) { "卡号必须为 4-12 位数字" }
        writeOrThrow(frameEncoder.setSelfCard(cardId))
        context.beidouDataStore.edit { it[selfKey] = cardId }
        return system("设置自身卡号", "self $cardId")
    }

    // This only persists the id; no command is sent to the module.
    suspend fun saveSelfCardId(cardId: String) {
        require(BeidouProtocol.isValidCardId(cardId)) { "卡号必须为 4-12 位数字" }
        context.beidouDataStore.edit { it[selfKey] = cardId }
    }

    suspend fun setTargetCard(cardId: String): ChatMessage {
        require(BeidouProtocol.isValidCardId(cardId)) { "卡号必须为 4-12 位数字" }
        writeOrThrow(frameEncoder.setTargetCard(cardId))
        context.beidouDataStore.edit { it[targetKey] = cardId }
        return system("设置目标卡号", "target $cardId")
    }

    // mode.command is written unchanged and trimmed only for the displayed content.
    fun switchMode(mode: AppMode): ChatMessage {
        writeOrThrow(mode.command)
        return system("切换模式", mode.command.trim())
    }

    // Returns the raw write result instead of throwing or building a message.
    fun requestRdMode(): Boolean = bluetoothManager.write(AppMode.RD.command)

    fun sendText(targetCardId: String, text: String): ChatMessage {
        // The limit is counted in UTF-8 bytes, not characters, so a three-byte character such as
        // most Chinese text counts three toward MAX_MESSAGE_BYTES. An empty string fails the
        // check.
        require(BeidouProtocol.messageBytes(text) in 1..BeidouProtocol.MAX_MESSAGE_BYTES) { "消息必须为 1-24 个 UTF-8 字节" }
        // targetCardId is not validated here, unlike in setTargetCard.
        val frame = frameEncoder.encodeSendFrame(targetCardId, text)
        if (!bluetoothManager.write(frame)) throw IOException("蓝牙未连接或写入失败")
        // Success means only that the write returned true; no acknowledgement is awaited before
        // this message is returned.
        return ChatMessage(
            content = text,
            rawFrame = frame.trim(),
            type = MessageType.Sent,
            title = "已提交，等待模块确认",
        )
    }

    // SOS goes out as ordinary three-byte text through the same length check and the same write.
    fun sendSos(targetCardId: String): ChatMessage = sendText(targetCardId, "SOS")

    fun querySelf(): ChatMessage = writeCommand(frameEncoder.getSelfCard(), "查询自身卡号")

    fun queryTarget(): ChatMessage = writeCommand(frameEncoder.getTargetCard(), "查询目标卡号")

    fun queryCardword(): ChatMessage = writeCommand(frameEncoder.cardword(), "读取 RD 卡号")

    // The write result is ignored and no message is produced; queryBattery behaves the same way.
    fun queryMode() {
        bluetoothManager.write(frameEncoder.getMode())
    }

    fun reportGet(): ChatMessage = writeCommand(frameEncoder.reportGet(), "查询 RN 上报")

    fun reportOff(): ChatMessage = writeCommand(frameEncoder.reportOff(), "恢复默认上报")

    fun reportTime(seconds: Int): ChatMessage {
        // ReportPolicy decides validity; the error text states a minimum of 60 seconds.
        require(ReportPolicy.isValidTimeSeconds(seconds)) { "定时上报必须大于等于 60 秒" }
        writeOrThrow(frameEncoder.reportTime(seconds))
        return system("设置 RN 定时上报", "report sec $seconds")
    }

    fun reportDistance(meters: Int): ChatMessage {
        // The error text states a minimum of 500 metres for distance reporting.
        require(ReportPolicy.isValidDistanceMeters(meters)) { "定距上报必须大于等于 500 米" }
        writeOrThrow(frameEncoder.reportDistance(meters))
        return system("设置 RN 定距上报", "report dist $meters")
    }

    fun sendRaw(command: String): ChatMessage {
        // A command that already ends in a newline is sent unchanged. Otherwise CRLF is appended,
        // so "abc" becomes "abc\r\n" while "abc\n" stays as it is.
        val normalized = if (command.endsWith("\n")) command else "$command\r\n"
        return writeCommand(normalized, "原始命令")
    }

    fun queryBattery() {
        bluetoothManager.write(frameEncoder.battery())
    }

    suspend fun setFence(fence: FenceConfig): ChatMessage {
        context.beidouDataStore.edit { preferences ->
            val currentFences = preferences[fenceConfigKey]?.let { parseFenceConfigs(it) } ?: defaultFenceConfigs
            // A fence with the same id is dropped and the new one appended, so an edited fence
            // moves to the end of the list. When nothing is stored yet the defaults form the base,
            // so saving one fence also persists the three defaults.
            val updatedFences = currentFences.filterNot { it.id == fence.id } + fence
            preferences[fenceConfigKey] = serializeFenceConfigs(updatedFences)
        }
        // A circle with a null centre or radius is sent with 0.0 in its place.
        val command = when (fence.type) {
            FenceConfig.FenceType.CIRCLE -> FenceProtocol.encodeSetCircle(
                fence.id,
                fence.centerLat ?: 0.0,
                fence.centerLng ?: 0.0,
                fence.radiusM ?: 0.0,
            )
            FenceConfig.FenceType.POLYGON -> FenceProtocol.encodeSetPolygon(fence.id, fence.vertices)
        }
        // The write result is not checked. The stored list is already updated, and the returned
        // message reports the command whether or not the write succeeded.
        bluetoothManager.write(command)
        return system("设置围栏", command.trim())
    }

    suspend fun deleteFence(id: Long): ChatMessage {
        // Deleting an id that is not present rewrites the same list. Deleting from the defaults
        // persists the remaining defaults as stored data.
        context.beidouDataStore.edit { preferences ->
            val currentFences = preferences[fenceConfigKey]?.let { parseFenceConfigs(it) } ?: defaultFenceConfigs
            preferences[fenceConfigKey] = serializeFenceConfigs(currentFences.filterNot { it.id == id })
        }
        // The delete command is sent even if no stored fence had that id.
        val command = FenceProtocol.encodeDelete(id)
        bluetoothManager.write(command)
        return system("删除围栏", command.trim())
    }

    // Removing the key makes fenceConfigs fall back to defaultFenceConfigs; nothing is sent to the
    // device.
    suspend fun resetFenceConfigs() {
        context.beidouDataStore.edit { preferences ->
            preferences.remove(fenceConfigKey)
        }
    }

    fun listFence(): ChatMessage = writeCommand(FenceProtocol.encodeList(), "查询围栏")

    // Unlike setFence, this leaves the DataStore untouched and reports a failed write in the
    // returned message.
    fun sendFenceToDevice(fence: FenceConfig): ChatMessage {
        val command = when (fence.type) {
            FenceConfig.FenceType.CIRCLE -> FenceProtocol.encodeSetCircle(
                fence.id,
                fence.centerLat ?: 0.0,
                fence.centerLng ?: 0.0,
                fence.radiusM ?: 0.0,
            )
            FenceConfig.FenceType.POLYGON -> FenceProtocol.encodeSetPolygon(fence.id, fence.vertices)
        }
        return writeCommand(command, "下发围栏")
    }

    // Used where the caller must not continue or persist after a failed write.
    private fun writeOrThrow(command: String) {
        if (!bluetoothManager.write(command)) throw IOException("蓝牙未连接或写入失败")
    }

    // Never throws. A failed write returns a system message whose title gets a failure suffix and
    // whose content says Bluetooth is disconnected or the write failed.
    private fun writeCommand(command: String, title: String): ChatMessage {
        return if (bluetoothManager.write(command)) {
            system(title, command.trim())
        } else {
            system("${title}失败", "蓝牙未连接或写入失败")
        }
    }

    private fun system(title: String, content: String): ChatMessage {
        // The same text fills both content and rawFrame.
        return ChatMessage(content = content, rawFrame = content, type = MessageType.System, title = title)
    }

    // One malformed entry, such as a missing id or a vertex without lat, aborts the whole parse
    // and returns an empty list instead of skipping that entry.
    private fun parseFenceConfigs(json: String): List<FenceConfig> {
        return try {
            val array = JSONArray(json)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Any type other than CIRCLE, compared case-insensitively and including a
                    // missing type, becomes POLYGON.
                    val type = when (item.optString("type").uppercase()) {
                        "CIRCLE" -> FenceConfig.FenceType.CIRCLE
                        else -> FenceConfig.FenceType.POLYGON
                    }
                    val vertices = buildList {
                        // A missing vertices array leaves an empty vertex list.
                        val rawVertices = item.optJSONArray("vertices")
                        if (rawVertices != null) {
                            for (vertexIndex in 0 until rawVertices.length()) {
                                val vertex = rawVertices.getJSONObject(vertexIndex)
                                add(vertex.getDouble("lat") to vertex.getDouble("lng"))
                            }
                        }
                    }
                    add(
                        FenceConfig(
                            id = item.getLong("id"),
                            type = type,
                            centerLat = item.optDouble("centerLat").takeUnless { it.isNaN() },
                            centerLng = item.optDouble("centerLng").takeUnless { it.isNaN() },
                            radiusM = item.optDouble("radiusM").takeUnless { it.isNaN() },
                            vertices = vertices,
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Null circle fields are left out, which matches the NaN-to-null read in parseFenceConfigs.
    // The vertices array is always written, even when empty.
    private fun serializeFenceConfigs(fences: List<FenceConfig>): String {
        return JSONArray().apply {
            fences.forEach { fence ->
                put(
                    JSONObject().apply {
                        put("id", fence.id)
                        // The enum name is written as CIRCLE or POLYGON, which is the form the
                        // uppercase comparison in parseFenceConfigs expects.
                        put("type", fence.type.name)
                        fence.centerLat?.let { put("centerLat", it) }
                        fence.centerLng?.let { put("centerLng", it) }
                        fence.radiusM?.let { put("radiusM", it) }
                        put(
                            "vertices",
                            JSONArray().apply {
                                fence.vertices.forEach { (lat, lng) ->
                                    put(
                                        JSONObject().apply {
                                            put("lat", lat)
                                            put("lng", lng)
                                        },
                                    )
                                }
                            },
                        )
                    },
                )
            }
        }.toString()
    }

    // The defaults are three fences: a circle with a 200 m radius with id 15, and two polygons
    // with five and four vertices, ids 16 and 18.
    companion object {
        // Used whenever no fence configuration has been stored yet
        private val defaultFenceConfigs = listOf(
            FenceConfig(
                id = 15L,
                type = FenceConfig.FenceType.CIRCLE,
                centerLat = 26.073683,
                centerLng = 119.159122,
                radiusM = 200.0,
            ),
            FenceConfig(
                id = 16L,
                type = FenceConfig.FenceType.POLYGON,
                vertices = listOf(
                    26.070155 to 119.159779,
                    26.071371 to 119.163662,
                    26.069017 to 119.164520,
                    26.067281 to 119.161581,
                    26.068684 to 119.159113,
                ),
            ),
            FenceConfig(
                id = 18L,
                type = FenceConfig.FenceType.POLYGON,
                vertices = listOf(
                    26.067831 to 119.164844,
                    26.067908 to 119.167547,
                    26.066171 to 119.167718,
                    26.066364 to 119.165230,
                ),
            ),
        )
    }
}
