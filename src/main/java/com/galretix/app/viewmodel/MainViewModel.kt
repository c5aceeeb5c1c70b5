/*
 * Holds the screen state for a Bluetooth-linked device and turns user actions into repository
 * commands. Collector objects feed repository and parser flows back into one MutableStateFlow. The
 * collectors start in init and write through the internal _uiState, appendMessage and showError.
 * Tracked sends wait on conversationReady, which opens once sends left pending by an earlier
 * session are marked unknown, and they then serialize on sendAckMutex. Text, SOS, cycle sends and
 * the cardword query first pass ensureRdReadyAsync, which requests RD mode and polls rdReady until
 * the device-mode reducer raises it.
 */
package com.galretix.app.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galretix.app.data.bluetooth.ConnectionState
import com.galretix.app.data.protocol.BdfkiParser
import com.galretix.app.data.protocol.BdpwiProtocolParser
import com.galretix.app.data.protocol.BeidouProtocol
import com.galretix.app.data.protocol.CardInfoParser
import com.galretix.app.data.protocol.ConversationMessageMapper
import com.galretix.app.data.protocol.DeviceModeReducer
import com.galretix.app.data.protocol.FenceAlarmParser
import com.galretix.app.data.protocol.FenceProtocol
import com.galretix.app.data.protocol.FrameDecoder
import com.galretix.app.data.protocol.ShortMessageEnvelopeParser
import com.galretix.app.data.repository.BeidouConversationRepository
import com.galretix.app.data.repository.BeidouRepository
import com.galretix.app.data.repository.LocationRepository
import com.galretix.app.domain.model.AppMode
import com.galretix.app.domain.model.BtDevice
import com.galretix.app.domain.model.ChatMessage
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.domain.model.MessageType
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val repository: BeidouRepository,
    internal val locationRepository: LocationRepository,
    internal val conversationRepository: BeidouConversationRepository,
    internal val bdpwiProtocolParser: BdpwiProtocolParser,
    internal val fenceAlarmParser: FenceAlarmParser,
    internal val cardInfoParser: CardInfoParser,
    internal val bdfkiParser: BdfkiParser,
    private val frameDecoder: FrameDecoder,
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
        /**
         * Upper bound on waiting for rdReady after a successful RD request. With the 100 ms poll
         * below, this allows about 30 checks.
         */
        private const val RD_HANDSHAKE_TIMEOUT_MS = 3000L
        private const val RD_HANDSHAKE_POLL_MS = 100L
    }

    /**
     * Internal so the collector classes in this package can write it. Every write uses update,
     * which retries atomically, so concurrent collectors do not overwrite each other's fields.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Cycle interval in seconds, defaulting to 60. The cycle loop rereads it every round, so a new
     * interval takes effect from the next delay without restarting the loop.
     */
    private val _cycleIntervalSec = MutableStateFlow(60)
    val cycleIntervalSec: StateFlow<Int> = _cycleIntervalSec

    /**
     * Set by startCycleSend and nulled by stopCycleSend. Its isActive flag is checked so that a
     * second loop is never launched over a running one.
     */
    private var cycleSendJob: Job? = null
    /**
     * Serializes RD handshakes so that concurrent sends issue at most one requestRdMode at a time.
     */
    private val rdHandshakeMutex = Mutex()
    /**
     * Completed once by loadConversationRecords. sendTrackedText, sendRaw and the ack collection
     * all await it before touching conversation history.
     */
    private val conversationReady = CompletableDeferred<Unit>()
    internal val sendAckMutex = Mutex()
    /**
     * Date label chosen by prepareExport and consumed by exportLocationCsv once an output Uri is
     * picked. Null means no export is pending.
     */
    private var pendingExportDate: String? = null
    private var signalTimeoutJob: Job? = null
    private var batteryPollingJob: Job? = null
    private var modeRefreshJob: Job? = null
    internal var lastSendSourceTag: String = "ui"

    /**
     * Each observer runs as its own coroutine in viewModelScope and ends when the view model is
     * cleared. observeProtocolState stays suspended until loadConversationRecords completes
     * conversationReady, so the launch order here does not decide when acknowledgements are
     * handled.
     */
    init {
        observeConnection()
        observeMessages()
        observeLocation()
        observeSignalState()
        observeDevices()
        observeCardInfoResult()
        observeAlarms()
        observeRecords()
        observeUndeletedRecords()
        observeDailyStats()
        loadDeviceRegistry()
        loadConversationRecords()
        observeProtocolState()
        startSignalTimeoutChecker()
        refreshDevices()
    }

    /**
     * Only these three jobs are cancelled explicitly. The collectors and the signal checker end
     * when viewModelScope is cancelled.
     */
    override fun onCleared() {
        super.onCleared()
        batteryPollingJob?.cancel()
        cycleSendJob?.cancel()
        modeRefreshJob?.cancel()
    }

    private fun observeConnection() {
        viewModelScope.launch {
            repository.connectionState
                .onEach { state ->
                    if (state is ConnectionState.Disconnected || state is ConnectionState.Error) {
                        _uiState.update { it.copy(rdReady = false) }
                    }
                }
                .collect(ConnectionStateCollector(this@MainViewModel))
        }
    }

    private fun observeMessages() {
        viewModelScope.launch { repository.incomingMessages.collect(ChatMessageCollector(this@MainViewModel)) }
    }

    private fun observeLocation() {
        viewModelScope.launch { frameDecoder.locationEvents.collect(LocationRecordInserter(this@MainViewModel)) }
    }

    private fun observeSignalState() {
        viewModelScope.launch { bdpwiProtocolParser.signalState.collect(SignalStateCollector(this@MainViewModel)) }
    }

    private fun observeDevices() {
        viewModelScope.launch { repository.devices.collect(DeviceListCollector(this@MainViewModel)) }
    }

    private fun observeCardInfoResult() {
        viewModelScope.launch { cardInfoParser.cardInfo.collect(CardInfoResultCollector(this@MainViewModel)) }
    }

    private fun observeAlarms() {
        viewModelScope.launch { fenceAlarmParser.alarm.collect(FenceAlarmCollector(this@MainViewModel)) }
    }

    private fun observeRecords() {
        viewModelScope.launch { conversationRepository.allRecords.collect(ConversationRecordListCollector(this@MainViewModel)) }
    }

    private fun observeUndeletedRecords() {
        viewModelScope.launch { locationRepository.allRecords.collect(LocationRecordListCollector(this@MainViewModel)) }
    }

    private fun observeDailyStats() {
        viewModelScope.launch { locationRepository.getDailyStats().collect(DailyStatListCollector(this@MainViewModel)) }
    }

    private fun loadDeviceRegistry() {
        viewModelScope.launch { repository.cardConfig.collect(CardConfigCollector(this@MainViewModel)) }
        viewModelScope.launch { repository.fenceConfigs.collect(FenceConfigCollector(this@MainViewModel)) }
    }

    private fun loadConversationRecords() {
        viewModelScope.launch {
            // Sends still pending from an earlier session get an unknown outcome before new sends are allowed
            sendAckMutex.withLock {
                conversationRepository.markPendingSentUnknown()
            }
            // From here on, sendTrackedText, sendRaw and the ack collector may proceed.
            conversationReady.complete(Unit)
        }
    }

    private fun observeProtocolState() {
        viewModelScope.launch {
            // Waits so that no acknowledgement is processed before the stale pending sends have
            // been marked unknown.
            conversationReady.await()
            bdfkiParser.acks.collect(SendAckCollector(this@MainViewModel))
        }
    }

    fun setCycleInterval(seconds: Int) {
        // Clamps to the range from MIN_CYCLE_INTERVAL_SEC to 65535. For example, 100000 becomes
        // 65535, and any value below the minimum becomes the minimum.
        val clamped = seconds.coerceIn(BdfkiParser.MIN_CYCLE_INTERVAL_SEC, 65535)
        _cycleIntervalSec.value = clamped
        _uiState.update { it.copy(cycleIntervalSec = clamped) }
    }

    fun toggleCycleSend() {
        // Decides from the cycleActive flag rather than from the job, so startCycleSend and
        // stopCycleSend must keep the flag and the job in step.
        if (_uiState.value.cycleActive) stopCycleSend() else startCycleSend()
    }

    private fun startCycleSend() {
        if (cycleSendJob?.isActive == true) return
        val config = _uiState.value.cardConfig
        if (!BeidouProtocol.isValidCardId(config.targetCardId)) {
            showError("请先设置有效目标卡号")
            return
        }
        // The count is reset and the flag raised before the RD handshake. If the handshake fails,
        // stopCycleSend clears only the flag, so the count stays at 0.
        _uiState.update { it.copy(cycleActive = true, cycleSentCount = 0) }
        // Runs on Default, and each send hops to IO. State changes go through
        // MutableStateFlow.update, which can be called from any thread.
        cycleSendJob = viewModelScope.launch(Dispatchers.Default) {
            if (!ensureRdReadyAsync()) {
                // stopCycleSend cancels this very job, and the coroutine returns straight
                // afterwards.
                stopCycleSend()
                return@launch
            }
            // Each frame's text is the 1-based round number as a decimal string ("1", "2", …). The
            // counter advances even when a send fails, so a failed round leaves a gap in the
            // sequence.
            var counter = 1
            while (isActive) {
                val cycleStepStart = System.currentTimeMillis()
                // The target is reread every round, so changing the target card while the loop
                // runs redirects the later frames.
                val target = _uiState.value.cardConfig.targetCardId
                val text = counter.toString()
                val message = withContext(Dispatchers.IO) {
                    CycleFrameSender(this@MainViewModel, target, text).send()
                }
                // A null result from the sender counts as a failed round: it is logged and not
                // added to cycleSentCount.
                if (message != null) {
                    appendMessage(message)
                    _uiState.update { it.copy(cycleSentCount = it.cycleSentCount + 1) }
                } else {
                    Log.w(TAG, "Cycle send #$counter failed")
                }
                counter++
                val elapsed = System.currentTimeMillis() - cycleStepStart
                // The delay covers only what is left of the interval. At 60 s with a send taking
                // 2500 ms, remain is 57500 ms. A send slower than the interval gives 0, and the
                // next round starts at once.
                val remain = ((_cycleIntervalSec.value * 1000L) - elapsed).coerceAtLeast(0L)
                delay(remain)
            }
        }
    }

    internal fun stopCycleSend() {
        // Also works when no loop is running: a null job is skipped and cycleActive is still
        // cleared.
        cycleSendJob?.cancel()
        cycleSendJob = null
        _uiState.update { it.copy(cycleActive = false) }
    }

    fun refreshDevices() { repository.refreshDevices() }
    fun connect(device: BtDevice) {
        repository.connect(device.address)
    }
    fun disconnect() { repository.disconnect() }
    fun setReceiveTab(tab: ReceiveTab) { _uiState.update { it.copy(receiveTab = tab) } }
    /**
     * true selects RAW and false selects CONVERSATION.
     */
    fun setRawMode(rawMode: Boolean) { setReceiveTab(if (rawMode) ReceiveTab.RAW else ReceiveTab.CONVERSATION) }
    fun switchMode(mode: AppMode) {
        // The repository returns the command message directly. appendMessage and the appMode
        // change happen only if switchMode does not throw.
        runCatching { repository.switchMode(mode) }
            .onSuccess { msg ->
                appendMessage(msg)
                _uiState.update { state ->
                    state.copy(appMode = mode, rdReady = if (mode == AppMode.RN) false else state.rdReady)
                }
            }
            .onFailure { showError(it.message ?: "切换模式失败") }
    }

    /**
     * Enter signal detection mode.
     * Resets the BDPWI parser, then switches to RD mode if not already in RD mode.
     */
    fun enterSignalDetection() {
        // The parser is reset even when the app is already in RD mode, in which case no mode
        // switch follows.
        bdpwiProtocolParser.reset()
        if (_uiState.value.appMode != AppMode.RD) {
            switchMode(AppMode.RD)
        }
    }

    fun setSelfCard(cardId: String) {
        viewModelScope.launch {
            runCatching { repository.setSelfCard(cardId) }
                .onSuccess { appendMessage(it) }
                .onFailure { showError(it.message ?: "设置自身卡号失败") }
        }
    }

    fun setTargetCard(cardId: String) {
        viewModelScope.launch {
            runCatching { repository.setTargetCard(cardId) }
                .onSuccess { appendMessage(it) }
                .onFailure { showError(it.message ?: "设置目标卡号失败") }
        }
    }

    fun sendText(text: String) {
        // The target is checked before launching so the error appears at once. The coroutine then
        // sends to this captured ID even if the card configuration changes during the handshake.
        val targetCardId = _uiState.value.cardConfig.targetCardId
        if (!BeidouProtocol.isValidCardId(targetCardId)) {
            showError("请先设置有效目标卡号")
            return
        }
        viewModelScope.launch {
            // ensureRdReadyAsync reports its own error, so a false result just ends the send here.
            if (!ensureRdReadyAsync()) return@launch
            runCatching { sendTrackedText(targetCardId, text) }
                .onSuccess { appendMessage(it) }
                .onFailure { showError(it.message ?: "发送失败") }
        }
    }

    fun sendSos() {
        val targetCardId = _uiState.value.cardConfig.targetCardId
        if (!BeidouProtocol.isValidCardId(targetCardId)) {
            showError("请先设置有效目标卡号")
            return
        }
        viewModelScope.launch {
            if (!ensureRdReadyAsync()) return@launch
            // SOS goes out as ordinary tracked text. pendingSosSuccess is raised separately, by
            // ChatMessageCollector, when a message with the exact SOS-success title arrives.
            runCatching { sendTrackedText(targetCardId, "SOS") }
                .onSuccess { appendMessage(it) }
                .onFailure { showError(it.message ?: "SOS 发送失败") }
        }
    }

    /**
     * Returns true once rdReady is set, with at most one handshake in flight. The unlocked check
     * is a fast path. The second check inside the lock lets callers that queued behind a finished
     * handshake return true without repeating it. This method never sets rdReady itself; it only
     * polls for the value that updateDeviceModeFromLine writes.
     */
    private suspend fun ensureRdReadyAsync(): Boolean {
        if (_uiState.value.rdReady) return true
        return rdHandshakeMutex.withLock {
            if (_uiState.value.rdReady) return@withLock true
            val switched = repository.requestRdMode()
            // A false result from requestRdMode ends the attempt with an error and no polling.
            if (!switched) {
                showError("蓝牙未连接，无法切换 RD 模式")
                return@withLock false
            }
            val deadline = System.currentTimeMillis() + RD_HANDSHAKE_TIMEOUT_MS
            // Polls every 100 ms until the deadline. For example, if readiness arrives 250 ms
            // after the request, the fourth check, at about 300 ms, returns true.
            while (System.currentTimeMillis() < deadline) {
                if (_uiState.value.rdReady) return@withLock true
                delay(RD_HANDSHAKE_POLL_MS)
            }
            showError("RD 模式就绪超时，请确认设备已上电后重试")
            false
        }
    }

    /**
     * Sends the frame and records it as a sent CCTXA conversation entry while holding
     * sendAckMutex, so no other holder of that mutex runs between the send and its insert. An
     * exception from sendText propagates to the caller's runCatching. When insertSent returns -1,
     * the message is still returned and only an error is shown.
     */
    internal suspend fun sendTrackedText(targetCardId: String, text: String): ChatMessage {
        conversationReady.await()
        return sendAckMutex.withLock {
            val message = repository.sendText(targetCardId, text)
            // The stored content and category come from the mapper's result rather than from the
            // raw text.
            val mapped = ConversationMessageMapper.map(text, false)
            val conversationId = conversationRepository.insertSent(
                targetCardId = targetCardId,
                content = mapped.content,
                rawFrame = message.rawFrame,
                protocol = "CCTXA",
                category = mapped.category
            )
            if (conversationId == -1L) {
                showError("消息已提交，但会话历史保存失败")
            }
            message
        }
    }

    /**
     * These commands go straight to the repository with no RD check. Of the query commands, only
     * queryCardword waits for RD readiness.
     */
    fun querySelf() { appendMessage(repository.querySelf()) }
    fun queryTarget() { appendMessage(repository.queryTarget()) }
    fun queryCardword() {
        viewModelScope.launch {
            if (!ensureRdReadyAsync()) return@launch
            appendMessage(repository.queryCardword())
        }
    }
    fun reportGet() { appendMessage(repository.reportGet()) }
    fun reportOff() { appendMessage(repository.reportOff()) }

    fun reportTime(seconds: String) {
        // Only the integer parse is checked here: "30" passes, while "30s" or "1.5" are rejected.
        // Any further rejection appears as an exception from reportTime.
        val value = seconds.toIntOrNull()
        if (value == null) {
            showError("上报周期必须是秒数")
            return
        }
        runCatching { repository.reportTime(value) }
            .onSuccess { appendMessage(it) }
            .onFailure { showError(it.message ?: "设置定时上报失败") }
    }

    fun reportDistance(meters: String) {
        val value = meters.toIntOrNull()
        if (value == null) {
            showError("上报距离必须是数字")
            return
        }
        runCatching { repository.reportDistance(value) }
            .onSuccess { appendMessage(it) }
            .onFailure { showError(it.message ?: "设置定距上报失败") }
    }

    fun sendRaw(command: String) {
        // Blank or whitespace-only commands are dropped without any message.
        if (command.isBlank()) return
        viewModelScope.launch {
            conversationReady.await()
            // Holds sendAckMutex like sendTrackedText, so raw sends and tracked sends are sent and
            // recorded one at a time.
            sendAckMutex.withLock {
                val message = repository.sendRaw(command)
                appendMessage(message)
                val envelope = ShortMessageEnvelopeParser.parse(command.trim())
                // Only a trimmed command that parses as CCTXA, and whose returned message carries
                // the raw-command title, is stored in history. Anything else is only shown in the
                // message list.
                if (envelope?.protocol != "CCTXA" || message.title != "原始命令") return@withLock
                // A CCTXA envelope with an empty target field falls back to the configured target
                // card.
                val target = envelope.targetCardId.ifBlank { _uiState.value.cardConfig.targetCardId }
                val mapped = ConversationMessageMapper.map(envelope.text, false)
                val conversationId = conversationRepository.insertSent(
                    targetCardId = target,
                    content = mapped.content,
                    rawFrame = message.rawFrame,
                    protocol = "CCTXA",
                    category = mapped.category
                )
                if (conversationId == -1L) {
                    showError("命令已提交，但会话历史保存失败")
                }
            }
        }
    }
    fun clearMessages() { _uiState.update { it.copy(messages = emptyList()) } }
    fun requestClearConversation() { _uiState.update { it.copy(pendingClearConversation = true) } }
    fun cancelClearConversation() { _uiState.update { it.copy(pendingClearConversation = false) } }
    fun confirmClearConversation() {
        // The confirmation flag is cleared first, and then all conversation records are deleted in
        // the background.
        _uiState.update { it.copy(pendingClearConversation = false) }
        viewModelScope.launch { conversationRepository.deleteAll() }
    }
    fun consumeError() { _uiState.update { it.copy(error = null) } }

    // ── Geo-fence ──
    fun setFence(fence: FenceConfig) {
        viewModelScope.launch {
            runCatching { repository.setFence(fence) }
                .onSuccess { appendMessage(it) }
                .onFailure { showError(it.message ?: "设置围栏失败") }
        }
    }
    fun deleteFence(id: Long) {
        viewModelScope.launch {
            runCatching { repository.deleteFence(id) }
                .onSuccess { appendMessage(it) }
                .onFailure { showError(it.message ?: "删除围栏失败") }
        }
    }
    fun listFence() {
        appendMessage(repository.listFence())
    }
    fun resetFence() {
        viewModelScope.launch { repository.resetFenceConfigs() }
    }
    /** 将本地已配置的围栏发送给设备 */
    fun sendFenceToDevice(fence: FenceConfig) {
        appendMessage(repository.sendFenceToDevice(fence))
    }
    fun consumeAlarm() {
        // UI state changes only when the parser's alarm flow emits null, which FenceAlarmCollector
        // turns into a cleared pendingAlarm.
        fenceAlarmParser.consume()
    }

    fun consumeSosSuccess() {
        _uiState.update { it.copy(pendingSosSuccess = false) }
    }

    /** 岸基围栏下发：确认后设置围栏 */
    // ── Shore fence ──
    fun confirmShoreFence(fence: FenceConfig) {
        viewModelScope.launch {
            runCatching { repository.setFence(fence) }
                .onSuccess { msg ->
                    _uiState.update { it.copy(messages = it.messages + msg, pendingShoreFence = null) }
                }
                .onFailure { showError(it.message ?: "确认围栏失败") }
        }
    }
    fun dismissShoreFence() {
        _uiState.update { it.copy(pendingShoreFence = null) }
    }

    // ── Location data ──
    fun clearLocationData() {
        viewModelScope.launch { locationRepository.deleteAll() }
    }

    fun prepareExport(dateLabel: String) { pendingExportDate = dateLabel }
    fun cancelExport() { pendingExportDate = null }

    /**
     * Requires prepareExport first. The date is consumed before writing, so a second call without
     * a new prepareExport fails with the missing-date message.
     */
    fun exportLocationCsv(uri: Uri) {
        val dateLabel = pendingExportDate
        if (dateLabel == null) {
            _uiState.update {
                it.copy(
                    locationExportMessage = "保存失败：未指定导出日期",
                    locationExportIsError = true
                )
            }
            return
        }
        pendingExportDate = null
        viewModelScope.launch(Dispatchers.IO) {
            var resultMessage: String
            var isError: Boolean
            // Any exception from opening, writing or naming the file becomes an error message.
            // Only on success is the Uri kept in state.
            try {
                val out = appContext.contentResolver.openOutputStream(uri)
                    ?: throw IOException("无法打开目标文件")
                out.use { stream ->
                    locationRepository.exportCsv(stream, dateLabel)
                }
                // queryDisplayName never throws, so a successful write is never reported as failed
                // because of the name lookup.
                val displayName = queryDisplayName(uri)
                resultMessage = "已保存到所选位置：$displayName"
                isError = false
            } catch (e: Exception) {
                resultMessage = "保存失败：${e.message ?: "未知错误"}"
                isError = true
            }
            _uiState.update {
                it.copy(
                    locationExportMessage = resultMessage,
                    locationExportIsError = isError,
                    locationExportUri = if (isError) null else uri
                )
            }
        }
    }

    /**
     * Returns the provider's DISPLAY_NAME for the Uri. It falls back to a fixed default when the
     * query returns null, has no rows, holds a null name or throws.
     */
    private fun queryDisplayName(uri: Uri): String {
        val default = "beidou_location.csv"
        return try {
            appContext.contentResolver.query(
                uri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else default
            } ?: default
        } catch (_: Exception) { default }
    }

    fun consumeExportMessage() {
        _uiState.update { it.copy(locationExportMessage = null, locationExportIsError = false, locationExportUri = null) }
    }

    fun deleteLocationByDate(dateLabel: String) {
        viewModelScope.launch { locationRepository.deleteByDate(dateLabel) }
    }

    internal fun showError(message: String) {
        // Sets the one-shot error that consumeError clears, and also adds it to the message list
        // as a system message with the same text as content and raw frame.
        _uiState.update { it.copy(error = message) }
        appendMessage(ChatMessage(message, message, MessageType.System, title = "错误"))
    }

    /**
     * Cancels any earlier checker so only one loop runs. Once a second, the BDPWI parser is asked
     * to apply its timeout check.
     */
    private fun startSignalTimeoutChecker() {
        signalTimeoutJob?.cancel()
        signalTimeoutJob = viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                bdpwiProtocolParser.checkTimeout()
            }
        }
    }

    /**
     * Starts at most one loop per connection. The first query comes 10 s after start and then one
     * every 120 s, so at 10 s, 130 s, 250 s and so on. The query result is not read here; battery
     * levels come back as messages, whose batteryPercent appendMessage copies into state.
     */
    internal fun startBatteryPolling() {
        if (batteryPollingJob?.isActive == true) return
        batteryPollingJob = viewModelScope.launch(Dispatchers.IO) {
            delay(10_000)
            while (isActive) {
                repository.queryBattery()
                delay(120_000)
            }
        }
    }

    internal fun stopBatteryPolling() {
        batteryPollingJob?.cancel()
        batteryPollingJob = null
        // Clearing batteryPercent stops a level from the lost connection being shown.
        _uiState.update { it.copy(batteryPercent = null) }
    }

    /**
     * Adds a message to the list after checking its content and rawFrame for a GYWLD fence header.
     * A newly parsed fence becomes pendingShoreFence, and a copy of the message with a replacement
     * title is added. The method then returns early, so that message's batteryPercent is not
     * applied. A fence equal to the one already pending falls through, and the message is added
     * normally.
     */
    internal fun appendMessage(message: ChatMessage) {
        // Detect shore fence peer config before any state update
        val peerFence = sequenceOf(message.content, message.rawFrame)
            .filter { it.contains("\$GYWLD,卡号:") || it.contains("GYWLD,卡号:") || it.contains("\$GYWLD") }
            // The "$GYWLD,卡号:<id>," header is stripped; the rest is an ordinary fence config.
            .map { it.substringAfter("GYWLD,").substringAfter("卡号:").substringAfter(',') }
            .filter(NotBlankText)
            .mapNotNull(FenceConfigParser(FenceProtocol))
            .firstOrNull()
        // Content is tried before rawFrame, and the first successful parse wins. For example,
        // "$GYWLD,卡号:123,X" passes X to FenceConfigParser, and a blank remainder is skipped.
        if (peerFence != null) {
            if (_uiState.value.pendingShoreFence != peerFence) {
                _uiState.update { it.copy(pendingShoreFence = peerFence) }
                val notify = message.copy(title = "岸基围栏配置")
                _uiState.update { it.copy(messages = it.messages + notify) }
                return
            }
        }
        if (message.batteryPercent != null) {
            _uiState.update { it.copy(batteryPercent = message.batteryPercent) }
        }
        _uiState.update { it.copy(messages = it.messages + message) }
    }
    internal fun updateDeviceModeFromLine(line: String) {
        // DeviceModeReducer derives mode and readiness from a device line. A null result leaves
        // state unchanged; otherwise both fields are set in one update. This is the only place in
        // this class that can raise rdReady to true, which ensureRdReadyAsync polls for.
        val reduced = DeviceModeReducer.reduce(currentReady = _uiState.value.rdReady, line = line) ?: return
        _uiState.update { it.copy(appMode = reduced.first, rdReady = reduced.second) }
    }
}
