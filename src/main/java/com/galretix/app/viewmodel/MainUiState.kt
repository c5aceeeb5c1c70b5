/*
 * Holds one immutable snapshot of everything the main screen shows: Bluetooth devices and
 * connection state, card configuration, chat messages, signal and battery readings, fences,
 * location history with export results, conversation records and the cyclic-send status. Every
 * property is a val, so a change means building a new instance, for example with the data-class
 * copy function. The nullable pending fields and the pending flags each carry a single event
 * awaiting display, and they are empty by default.
 */
package com.galretix.app.viewmodel

import android.net.Uri
import com.galretix.app.data.bluetooth.ConnectionState
import com.galretix.app.data.local.BeidouConversationRecord
import com.galretix.app.data.local.LocationRecord
import com.galretix.app.data.protocol.SignalState
import com.galretix.app.domain.model.AppMode
import com.galretix.app.domain.model.BtDevice
import com.galretix.app.domain.model.CardConfig
import com.galretix.app.domain.model.ChatMessage
import com.galretix.app.domain.model.DailyStat
import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.domain.model.MessageType

/**
 * Defaults describe the start-up state: Idle connection, RD mode, the conversation tab, no error
 * or battery reading, cycling off with a 60-second interval, and rdReady false. The message list
 * starts with one System message titled "系统" that reads "等待设备数据" (waiting for device data), so it
 * is never empty at first. locationCount is stored separately from locationRecords, so it need not
 * equal that list's size.
 */
data class MainUiState(
    val devices: List<BtDevice>           = emptyList(),
    val connectionState: ConnectionState  = ConnectionState.Idle,
    val cardConfig: CardConfig            = CardConfig(),
    val messages: List<ChatMessage>       = listOf(
        ChatMessage("等待设备数据", "", MessageType.System, title = "系统")
    ),
    val signalState: SignalState          = SignalState(),
    val appMode: AppMode                  = AppMode.RD,
    val receiveTab: ReceiveTab            = ReceiveTab.CONVERSATION,
    val error: String?                    = null,
    val batteryPercent: Int?              = null,
    val fenceConfigs: List<FenceConfig>   = emptyList(),
    val pendingAlarm: FenceAlarm?         = null,
    val pendingShoreFence: FenceConfig?   = null,
    val pendingSosSuccess: Boolean        = false,
    // 定位结果
    val locationRecords: List<LocationRecord>      = emptyList(),
    val locationCount: Int                         = 0,
    val dailyStats: List<DailyStat>                = emptyList(),
    val locationExportMessage: String?             = null,
    val locationExportIsError: Boolean             = false,
    val locationExportUri: Uri?                    = null,
    val conversationRecords: List<BeidouConversationRecord> = emptyList(),
    val pendingClearConversation: Boolean           = false,
    val cycleActive: Boolean                       = false,
    val cycleSentCount: Int                        = 0,
    val cycleIntervalSec: Int                      = 60,
    val rdReady: Boolean                           = false,
)
