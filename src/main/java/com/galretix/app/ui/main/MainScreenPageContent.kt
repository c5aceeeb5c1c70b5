package com.galretix.app.ui.main

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galretix.app.domain.model.AppMode
import com.galretix.app.domain.model.BtDevice
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.ui.fence.FenceScreen
import com.galretix.app.ui.location.LocationScreen
import com.galretix.app.viewmodel.MainUiState
import com.galretix.app.viewmodel.ReceiveTab

/**
 * Content for an AnimatedContent keyed by MainScreenPage. It holds the UI state and every callback
 * so that each page draws from the same snapshot. Lists, scroll states and composer text come from
 * the caller, so they outlive any one page.
 */
private class MainScreenPageContent(
    private val state: MainUiState,
    private val fenceConfigs: List<FenceConfig>,
    private val onExportLocationRequest: (String) -> Unit,
    private val onShareFile: (Uri) -> Unit,
    private val onDeleteLocationDate: (String) -> Unit,
    private val onConsumeExportMessage: () -> Unit,
    private val onSetFence: (FenceConfig) -> Unit,
    private val onDeleteFence: (Long) -> Unit,
    private val onListFence: () -> Unit,
    private val onSendFenceToDevice: (FenceConfig) -> Unit,
    private val onEditFence: (FenceConfig) -> Unit,
    private val onResetFence: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onConnect: (BtDevice) -> Unit,
    private val logListState: LazyListState,
    private val conversationListState: LazyListState,
    private val onReceiveTab: (ReceiveTab) -> Unit,
    private val onClear: () -> Unit,
    private val onRequestClearConversation: () -> Unit,
    private val onCycleIntervalChange: (Int) -> Unit,
    private val onCycleToggle: () -> Unit,
    private val onSend: (String) -> Unit,
    private val onRawCommand: (String) -> Unit,
    private val onMode: (AppMode) -> Unit,
    private val onSetSelf: (String) -> Unit,
    private val onSetTarget: (String) -> Unit,
    private val onCardword: () -> Unit,
    private val onQueryTarget: () -> Unit,
    private val onReportGet: () -> Unit,
    private val onReportOff: () -> Unit,
    private val onReportTime: (String) -> Unit,
    private val onReportDistance: (String) -> Unit,
    private val composerText: MutableState<String>,
) : @Composable AnimatedContentScope.(MainScreenPage) -> Unit {

    // The AnimatedContentScope receiver of the function type arrives here as the first parameter.
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        targetScreen: MainScreenPage
    ) {
        // Any page not matched below draws nothing.
        when (targetScreen) {
            MainScreenPage.Communication -> Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp)
                    .padding(top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                DeviceSection(
                    devices = state.devices,
                    connectionState = state.connectionState,
                    onRefresh = onRefresh,
                    onConnect = onConnect,
                )
                // Equal weights split the row width evenly between the two panels, whatever their
                // content.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    CardConfigPanel(
                        config = state.cardConfig,
                        onSetSelf = onSetSelf,
                        onSetTarget = onSetTarget,
                        onCardword = onCardword,
                        onQueryTarget = onQueryTarget,
                        modifier = Modifier.weight(1f),
                    )
                    ReportControlPanel(
                        onReportGet = onReportGet,
                        onReportOff = onReportOff,
                        onReportTime = onReportTime,
                        onReportDistance = onReportDistance,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Both list states are hoisted so each list keeps its scroll position when the
                // page animates out and back in.
                ReceiveArea(
                    tab = state.receiveTab,
                    messages = state.messages,
                    conversationRecords = state.conversationRecords,
                    logListState = logListState,
                    conversationListState = conversationListState,
                    onTab = onReceiveTab,
                    onClear = onClear,
                    onClearConversation = onRequestClearConversation,
                )
                // The field's text is always rebuilt from the stored Int. Input such as "" or
                // "12a" never reaches the callback, so the text passed back stays the last
                // accepted value. toIntOrNull accepts a sign, so "-5" passes through as -5.
                CycleSendPanel(
                    cycleInput = state.cycleIntervalSec.toString(),
                    // The panel edits text; only numeric input reaches the interval callback
                    onCycleInputChange = { input: String -> input.toIntOrNull()?.let(onCycleIntervalChange) },
                    cycleActive = state.cycleActive,
                    cycleSentCount = state.cycleSentCount,
                )
                // Raw mode follows the selected receive tab rather than a separate toggle.
                // Switching tabs changes how the composer sends. The text is kept in caller-owned
                // MutableState, so a half-typed message survives leaving this page.
                ComposerBar(
                    mode = state.appMode,
                    rawMode = state.receiveTab.isRaw(),
                    text = composerText.value,
                    onText = { composerText.value = it },
                    cycleActive = state.cycleActive,
                    onCycleToggle = onCycleToggle,
                    onSend = onSend,
                    onRawCommand = onRawCommand,
                    onMode = onMode,
                )
            }
            // The fence list comes from the caller instead of from state. The Location and Fence
            // pages therefore show the same configurations.
            MainScreenPage.Location -> LocationScreen(
                records = state.locationRecords,
                dailyStats = state.dailyStats,
                fenceConfigs = fenceConfigs,
                exportMessage = state.locationExportMessage,
                isExportError = state.locationExportIsError,
                exportUri = state.locationExportUri,
                onExport = onExportLocationRequest,
                onShare = onShareFile,
                onDelete = onDeleteLocationDate,
                onConsumeExportMessage = onConsumeExportMessage,
                modifier = Modifier.fillMaxSize(),
                onSetFence = onSetFence,
            )
            MainScreenPage.Fence -> FenceScreen(
                fenceConfigs = fenceConfigs,
                onDelete = onDeleteFence,
                onListFences = onListFence,
                onSendFence = onSendFenceToDevice,
                onEditFence = onEditFence,
                onResetFence = onResetFence,
            )
            else -> {}
        }
    }
}
