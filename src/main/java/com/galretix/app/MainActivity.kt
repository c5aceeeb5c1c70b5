/*
 * Hosts the app's single screen and connects it to MainViewModel. onCreate registers two result
 * launchers: one for runtime permissions and one for the system "create document" picker used for
 * CSV export. It then asks for Bluetooth-related permissions and sets up the Compose content. A
 * splash screen is shown first, and MainScreen fades in once the splash finishes. Every user
 * action on MainScreen goes to a view-model method, except exporting and sharing, which also need
 * this activity to launch system UI.
 */
package com.galretix.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galretix.app.ui.main.MainScreen
import com.galretix.app.ui.splash.SplashScreen
import com.galretix.app.ui.theme.BeidouTheme
import com.galretix.app.viewmodel.MainViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * The view model comes from the Hilt-aware viewModels() delegate, so it survives configuration
     * changes while this activity instance is recreated.
     */
    private val viewModel: MainViewModel by viewModels()
    /**
     * Both launchers are lateinit because registerForActivityResult must run during onCreate,
     * before the activity reaches STARTED. Reading either one before that assignment throws.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var createCsvLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback ignores the grant map and always refreshes devices, so the list is reloaded
        // whether the user granted or denied.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.refreshDevices()
        }
        // A null Uri means the user dismissed the picker, which tells the view model to drop the
        // export it prepared.
        createCsvLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) viewModel.exportLocationCsv(uri) else viewModel.cancelExport()
        }
        // This must come after permissionLauncher is assigned above, or the lateinit access in
        // requestBluetoothPermissions fails.
        requestBluetoothPermissions()
        setContent {
            BeidouTheme {
                // The flag is held with remember rather than rememberSaveable, so it starts as
                // true again whenever the composition is rebuilt.
                var splashVisible by remember { mutableStateOf(true) }
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                AnimatedVisibility(
                    visible = !splashVisible,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Fence, alarm and SOS values are passed as separate arguments even though
                    // they come from the same uiState snapshot. onSubmitFence and onEditFence both
                    // call setFence.
                    MainScreen(
                        uiState = uiState,
                        onRefreshDevices = viewModel::refreshDevices,
                        onConnect = viewModel::connect,
                        onDisconnect = viewModel::disconnect,
                        onSelfCardChange = viewModel::setSelfCard,
                        onTargetCardChange = viewModel::setTargetCard,
                        onModeSwitch = viewModel::switchMode,
                        onReceiveTabChange = viewModel::setReceiveTab,
                        onSendText = viewModel::sendText,
                        onSendSos = viewModel::sendSos,
                        onQuerySelf = viewModel::querySelf,
                        onQueryTarget = viewModel::queryTarget,
                        onQueryCardword = viewModel::queryCardword,
                        onReportGet = viewModel::reportGet,
                        onReportOff = viewModel::reportOff,
                        onReportTime = viewModel::reportTime,
                        onReportDistance = viewModel::reportDistance,
                        onSendRaw = viewModel::sendRaw,
                        onEnterSignalDetection = viewModel::enterSignalDetection,
                        onConsumeError = viewModel::consumeError,
                        onClearMessages = viewModel::clearMessages,
                        onRequestClearConversation = viewModel::requestClearConversation,
                        onCancelClearConversation = viewModel::cancelClearConversation,
                        onConfirmClearConversation = viewModel::confirmClearConversation,
                        fenceConfigs = uiState.fenceConfigs,
                        onSubmitFence = viewModel::setFence,
                        onDeleteFence = viewModel::deleteFence,
                        onQueryFence = viewModel::listFence,
                        onSendFenceToDevice = viewModel::sendFenceToDevice,
                        onEditFence = viewModel::setFence,
                        onResetFence = viewModel::resetFence,
                        pendingAlarm = uiState.pendingAlarm,
                        pendingShoreFence = uiState.pendingShoreFence,
                        pendingSosSuccess = uiState.pendingSosSuccess,
                        onExportLocation = { dateLabel ->
                            viewModel.prepareExport(dateLabel)
                            requestExportLocation(dateLabel)
                        },
                        onShareFile = { uri -> shareFile(uri) },
                        onDeleteLocations = viewModel::deleteLocationByDate,
                        onExportMessageConsumed = viewModel::consumeExportMessage,
                        onConsumeAlarm = viewModel::consumeAlarm,
                        onConsumeSosSuccess = viewModel::consumeSosSuccess,
                        onConfirmShoreFence = viewModel::confirmShoreFence,
                        onDismissShoreFence = viewModel::dismissShoreFence,
                        onToggleCycleSend = viewModel::toggleCycleSend,
                        onSetCycleInterval = viewModel::setCycleInterval
                    )
                }
                // The splash is composed after the AnimatedVisibility, so it draws on top until
                // its onFinished callback hides it and starts the fade-in.
                if (splashVisible) {
                    SplashScreen(
                        onFinished = { splashVisible = false }
                    )
                }
            }
        }
    }

    /**
     * Callers must call viewModel.prepareExport first, as onExportLocation does, so the view model
     * has the date label before the picker returns a Uri. For example, a label "X" suggests the
     * name beidou_location_X.csv, which the user can still change.
     */
    private fun requestExportLocation(dateLabel: String) {
        createCsvLauncher.launch("beidou_location_${dateLabel}.csv")
    }

    private fun shareFile(uri: Uri) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets whichever app the user picks open the content Uri without its
            // own storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "分享定位数据"))
    }

    private fun requestBluetoothPermissions() {
        // From API 31 (S), Bluetooth scanning and connecting need their own runtime permissions.
        // Older releases need fine location for Bluetooth scans instead.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        permissionLauncher.launch(perms)
    }
}
