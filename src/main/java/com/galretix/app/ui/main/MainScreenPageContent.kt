/*
 * Draws the app's root screen and routes every user action out through the callbacks it is given.
 * MainScreen keeps a few pieces of local UI state: the selected page, whether signal detection is
 * open, two list scroll states and the composer draft. It draws a header, an optional error banner
 * and a page switcher. It then builds a MainScreenPageContent that bundles uiState with the
 * callbacks, and AnimatedContent invokes that bundle with the chosen page. After the main layout,
 * dialogs appear whenever the matching pending flag or value in the arguments is set, and several
 * can be up at the same time.
 */
package com.galretix.app.ui.main

import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galretix.app.data.bluetooth.ConnectionState
import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.ui.components.ActionChip
import com.galretix.app.ui.components.SegmentedTab
import com.galretix.app.ui.fence.FenceAlarmDialog
import com.galretix.app.ui.signal.SignalDetectionScreen
import com.galretix.app.ui.theme.LightBg
import com.galretix.app.ui.theme.LightBgTop
import com.galretix.app.ui.theme.LightDanger
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted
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
 * Holds the state and callbacks that the three pages need, so the AnimatedContent lambda only has
 * to pass the target page. MainScreen builds a new instance on every recomposition without
 * remember, so each instance carries the uiState of that pass.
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
) {

    // Called from AnimatedContent's content lambda, one page at a time.
    @Composable
    operator fun invoke(
        targetScreen: MainScreenPage
    ) {
        // Each MainScreenPage value maps to exactly one page composable; adding an enum entry
        // needs a branch here and a label in PAGE_LABELS.
        when (targetScreen) {
            // The whole communication page scrolls as one column. Its scroll state is remembered
            // inside the animated content, so it starts again at the top after the page leaves
            // composition. The list states and the composer text are passed in from MainScreen and
            // keep their values across page switches.
            MainScreenPage.Communication -> Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp)
                    .padding(top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows the device list with the current connection state; refresh and connect go
                // straight to the MainScreen callbacks.
                DeviceSection(
                    devices = state.devices,
                    connectionState = state.connectionState,
                    onRefresh = onRefresh,
                    onConnect = onConnect,
                )
                // Both panels have weight 1f, so each gets half of the row width left after the
                // 8dp gap, and they align to the top when their heights differ.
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
                // Both list states come from MainScreen, so the log and conversation positions
                // survive a switch to another page and back.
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
                // The panel's text is always derived from state.cycleIntervalSec, so input that is
                // not forwarded leaves the value unchanged. For example, clearing the field to ""
                // gives null, the callback is skipped, and the panel is handed the old value, e.g.
                // "30", again. "-5" does parse, so -5 is forwarded as it stands.
                CycleSendPanel(
                    cycleInput = state.cycleIntervalSec.toString(),
                    // The panel edits text; only numeric input reaches the interval callback
                    onCycleInputChange = { input: String -> input.toIntOrNull()?.let(onCycleIntervalChange) },
                    cycleActive = state.cycleActive,
                    cycleSentCount = state.cycleSentCount,
                )
                // The draft text lives in MainScreen's composerText, so switching pages keeps it.
                // rawMode follows the receive tab rather than a setting of its own.
                ComposerBar(
                    mode = state.appMode,
                    rawMode = state.receiveTab.isRaw,
                    text = composerText.value,
                    onText = { composerText.value = it },
                    cycleActive = state.cycleActive,
                    onCycleToggle = onCycleToggle,
                    onSend = onSend,
                    onRawCommand = onRawCommand,
                    onMode = onMode,
                )
            }
            // The location page can also create fences; its onSetFence goes to MainScreen's
            // onSubmitFence, the same path the shore-fence dialog does not use.
            MainScreenPage.Location -> LocationScreen(
                locationRecords = state.locationRecords,
                dailyStats = state.dailyStats,
                fenceConfigs = fenceConfigs,
                exportMessage = state.locationExportMessage,
                exportIsError = state.locationExportIsError,
                exportUri = state.locationExportUri,
                onExportRequest = onExportLocationRequest,
                onShareFile = onShareFile,
                onDeleteDate = onDeleteLocationDate,
                onConsumeExportMessage = onConsumeExportMessage,
                modifier = Modifier.fillMaxSize(),
                onSetFence = onSetFence,
            )
            // Listing fences here calls onQueryFence through onListFence; the fence list shown is
            // the fenceConfigs argument, not a field of uiState.
            MainScreenPage.Fence -> FenceScreen(
                fenceConfigs = fenceConfigs,
                onDelete = onDeleteFence,
                onListFences = onListFence,
                onSendFence = onSendFenceToDevice,
                onEditFence = onEditFence,
                onResetFence = onResetFence,
            )
        }
    }
}

/**
 * The root screen: a header with the link, battery and quick actions, the page switcher over
 * [MainScreenPage], and the dialogs the state asks for. Signal detection replaces it while open.
 */
@Composable
fun MainScreen(
    uiState: MainUiState,
    onRefreshDevices: () -> Unit,
    onConnect: (BtDevice) -> Unit,
    onDisconnect: () -> Unit,
    onSelfCardChange: (String) -> Unit,
    onTargetCardChange: (String) -> Unit,
    onModeSwitch: (AppMode) -> Unit,
    onReceiveTabChange: (ReceiveTab) -> Unit,
    onSendText: (String) -> Unit,
    onSendSos: () -> Unit,
    onQuerySelf: () -> Unit,
    onQueryTarget: () -> Unit,
    onQueryCardword: () -> Unit,
    onReportGet: () -> Unit,
    onReportOff: () -> Unit,
    onReportTime: (String) -> Unit,
    onReportDistance: (String) -> Unit,
    onSendRaw: (String) -> Unit,
    onEnterSignalDetection: () -> Unit,
    onConsumeError: () -> Unit,
    onClearMessages: () -> Unit,
    onRequestClearConversation: () -> Unit,
    onCancelClearConversation: () -> Unit,
    onConfirmClearConversation: () -> Unit,
    fenceConfigs: List<FenceConfig>,
    onSubmitFence: (FenceConfig) -> Unit,
    onDeleteFence: (Long) -> Unit,
    onQueryFence: () -> Unit,
    onSendFenceToDevice: (FenceConfig) -> Unit,
    onEditFence: (FenceConfig) -> Unit,
    onResetFence: () -> Unit,
    pendingAlarm: FenceAlarm?,
    pendingShoreFence: FenceConfig?,
    pendingSosSuccess: Boolean,
    onExportLocation: (String) -> Unit,
    onShareFile: (Uri) -> Unit,
    onDeleteLocations: (String) -> Unit,
    onExportMessageConsumed: () -> Unit,
    onConsumeAlarm: () -> Unit,
    onConsumeSosSuccess: () -> Unit,
    onConfirmShoreFence: (FenceConfig) -> Unit,
    onDismissShoreFence: () -> Unit,
    onToggleCycleSend: () -> Unit,
    onSetCycleInterval: (Int) -> Unit,
) {
    // page and signalOpen use rememberSaveable, so the chosen page and an open signal screen
    // survive configuration changes. The composer draft at the line below the list states uses
    // plain remember and is lost then.
    var page by rememberSaveable { mutableStateOf(MainScreenPage.Communication) }
    var signalOpen by rememberSaveable { mutableStateOf(false) }
    // These states are created here, above the page switch, so both lists keep their scroll
    // position while another page is shown.
    val logListState = rememberLazyListState()
    val conversationListState = rememberLazyListState()
    val composerText = remember { mutableStateOf("") }

    // Signal detection replaces the header, tabs and pages, but the dialogs after this if/else are
    // outside it and still appear over the signal screen.
    if (signalOpen) {
        // Going back only clears the local flag; no callback tells the caller that signal
        // detection was left.
        SignalDetectionScreen(signalState = uiState.signalState, onBack = { signalOpen = false })
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(LightBgTop, LightBg)))
                .systemBarsPadding(),
        ) {
            // Opening signal detection first calls onEnterSignalDetection, then sets signalOpen,
            // so the caller hears of the switch in the same click.
            MainHeader(
                state = uiState,
                onDisconnect = onDisconnect,
                onQuerySelf = onQuerySelf,
                onSendSos = onSendSos,
                onSignal = { onEnterSignalDetection(); signalOpen = true },
            )
            // The banner is drawn only while uiState.error is non-null. The acknowledgment label
            // calls onConsumeError, and the banner stays until the state's error becomes null.
            uiState.error?.let { message ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 4.dp)
                        .background(LightDanger.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(message, color = LightDanger, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // clickable comes before padding in the chain, so the 8dp start gap is part of
                    // the touch area.
                    Text("知道了", color = LightDanger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(onClick = onConsumeError).padding(start = 8.dp))
                }
            }
            // Tab index and page are tied through enum order: selectedIndex is the ordinal and a
            // tap maps back with entries[it]. getValue throws if an entry has no label in
            // PAGE_LABELS.
            SegmentedTab(
                items = MainScreenPage.entries.map { PAGE_LABELS.getValue(it) },
                selectedIndex = page.ordinal,
                onSelect = { page = MainScreenPage.entries[it] },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            )
            // Built on each recomposition from the current uiState and callbacks, so the page
            // lambda below never sees an older state.
            val content = MainScreenPageContent(
                state = uiState,
                fenceConfigs = fenceConfigs,
                onExportLocationRequest = onExportLocation,
                onShareFile = onShareFile,
                onDeleteLocationDate = onDeleteLocations,
                onConsumeExportMessage = onExportMessageConsumed,
                onSetFence = onSubmitFence,
                onDeleteFence = onDeleteFence,
                onListFence = onQueryFence,
                onSendFenceToDevice = onSendFenceToDevice,
                onEditFence = onEditFence,
                onResetFence = onResetFence,
                onRefresh = onRefreshDevices,
                onConnect = onConnect,
                logListState = logListState,
                conversationListState = conversationListState,
                onReceiveTab = onReceiveTabChange,
                onClear = onClearMessages,
                onRequestClearConversation = onRequestClearConversation,
                onCycleIntervalChange = onSetCycleInterval,
                onCycleToggle = onToggleCycleSend,
                onSend = onSendText,
                onRawCommand = onSendRaw,
                onMode = onModeSwitch,
                onSetSelf = onSelfCardChange,
                onSetTarget = onTargetCardChange,
                onCardword = onQueryCardword,
                onQueryTarget = onQueryTarget,
                onReportGet = onReportGet,
                onReportOff = onReportOff,
                onReportTime = onReportTime,
                onReportDistance = onReportDistance,
                composerText = composerText,
            )
            // weight(1f) gives the pages all height left under the header, banner and tabs. During
            // the change both the old and new page are composed, each through the same content
            // instance.
            AnimatedContent(targetState = page, modifier = Modifier.weight(1f), label = "page") { target ->
                content(target)
            }
        }
    }

    // The clear-conversation dialog depends only on uiState.pendingClearConversation. Tapping
    // outside and the cancel button both call onCancelClearConversation, and only the confirm
    // button calls onConfirmClearConversation.
    if (uiState.pendingClearConversation) {
        AlertDialog(
            onDismissRequest = onCancelClearConversation,
            title = { Text("清空会话记录") },
            text = { Text("将删除全部收发记录，无法恢复。") },
            confirmButton = { TextButton(onClick = onConfirmClearConversation) { Text("清空") } },
            dismissButton = { TextButton(onClick = onCancelClearConversation) { Text("取消") } },
        )
    }
    // The alarm dialog stays while pendingAlarm is non-null; dismissing it calls onConsumeAlarm.
    pendingAlarm?.let { FenceAlarmDialog(alarm = it, onDismiss = onConsumeAlarm) }
    // The fence from the argument is captured, so confirming hands that same FenceConfig to
    // onConfirmShoreFence. Ignoring it or tapping outside calls onDismissShoreFence.
    pendingShoreFence?.let { fence ->
        AlertDialog(
            onDismissRequest = onDismissShoreFence,
            title = { Text("岸基围栏下发：${fence.displayTitle()}") },
            text = { Text(fence.displayDetail()) },
            confirmButton = { TextButton(onClick = { onConfirmShoreFence(fence) }) { Text("设置围栏") } },
            dismissButton = { TextButton(onClick = onDismissShoreFence) { Text("忽略") } },
        )
    }
    // Tapping outside and the acknowledgment button both call onConsumeSosSuccess, so the dialog
    // has a single way to close.
    if (pendingSosSuccess) {
        AlertDialog(
            onDismissRequest = onConsumeSosSuccess,
            title = { Text("SOS 已发出") },
            text = { Text("设备已确认 SOS 紧急报文发送成功。") },
            confirmButton = { TextButton(onClick = onConsumeSosSuccess) { Text("知道了") } },
        )
    }
}

/**
 * Must have one entry for each MainScreenPage value, because the tab labels are read with
 * getValue.
 */
private val PAGE_LABELS = mapOf(
    MainScreenPage.Communication to "通信",
    MainScreenPage.Location to "定位",
    MainScreenPage.Fence to "围栏",
)

/**
 * Draws the title and battery row above a row with the connection label and the action chips. The
 * disconnect chip is added only while a link is up or being made, so the chip row's layout changes
 * with the connection state.
 */
@Composable
private fun MainHeader(
    state: MainUiState,
    onDisconnect: () -> Unit,
    onQuerySelf: () -> Unit,
    onSendSos: () -> Unit,
    onSignal: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("北斗短报文", color = LightText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The battery text is left out while batteryPercent is null, and the spacer keeps the
            // title on the left either way.
            state.batteryPercent?.let { Text("电量 $it%", color = LightTextMuted, fontSize = 12.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label takes weight 1f, so the chips keep their own width and long status text
            // gets the rest of the row.
            Text(connectionLabel(state.connectionState), color = LightTextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // linked is true for Connecting as well as Connected, so onDisconnect can be called
            // before the link is up.
            val linked = state.connectionState is ConnectionState.Connected || state.connectionState is ConnectionState.Connecting
            if (linked) ActionChip("断开", LightPrimary, onDisconnect)
            ActionChip("本机卡号", LightPrimary, onQuerySelf)
            ActionChip("信号", LightPrimary, onSignal)
            // The SOS chip calls onSendSos directly, with no confirmation step in this header.
            ActionChip("SOS", LightDanger, onSendSos)
        }
    }
}
