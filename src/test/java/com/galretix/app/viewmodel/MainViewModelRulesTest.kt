/*
 * Checks the view model's input rules against a live link. Each test starts from startConnected,
 * so permissions are granted and the module has answered the mode query. A refusal is shown in two
 * ways: uiState.error is set, and the module received no new $CCTXA frame.
 */
package com.galretix.app.viewmodel

import android.net.Uri
import com.galretix.app.domain.model.CardConfig
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.standin.AppDriver
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelRulesTest : AppDriver() {

    @Before
    fun connect() = startConnected()

    /**
     * The module keeps every command line in order, so zero means no send frame reached the link.
     */
    private fun sends() = module.received.count { it.startsWith("\$CCTXA") }

    @Test
    fun sendWithoutValidTargetCardIsRefused() {
        // A two-digit id is too short for a card number. The send must be refused before anything
        // is written.
        viewModel._uiState.update { it.copy(cardConfig = CardConfig(targetCardId = "12")) }
        compose.runOnUiThread { viewModel.sendText("hi") }
        waitUntil("error") { viewModel.uiState.value.error == "请先设置有效目标卡号" }
        assertEquals(0, sends())
    }

    @Test
    fun rdHandshakeTimesOutWhenTheModuleNeverReportsReady() {
        // The module normally reports RD readiness 300 ms after "rd mode". At 60 s it stays silent
        // past the app's handshake timeout, so no frame is sent and no conversation record is
        // kept.
        module.rdReadyDelayMs = 60_000
        compose.runOnUiThread { viewModel.sendText("hi") }
        commandSent { it == "rd mode" }
        waitUntil("handshake timeout") { viewModel.uiState.value.error == "RD 模式就绪超时，请确认设备已上电后重试" }
        assertEquals(0, sends())
        assertTrue(viewModel.uiState.value.conversationRecords.isEmpty())
    }

    @Test
    fun inputsAreClampedOrRejected() {
        // Runs on the UI thread, so each assertion reads state right after its call. For example,
        // 30 is raised to 60 and 70000 is capped at 65535.
        compose.runOnUiThread {
            viewModel.setCycleInterval(30)
            assertEquals(60, viewModel.uiState.value.cycleIntervalSec)
            viewModel.setCycleInterval(70_000)
            assertEquals(65535, viewModel.uiState.value.cycleIntervalSec)
            viewModel.reportTime("1分钟")
            assertEquals("上报周期必须是秒数", viewModel.uiState.value.error)
            viewModel.reportDistance("1km")
            assertEquals("上报距离必须是数字", viewModel.uiState.value.error)
            viewModel.exportLocationCsv(Uri.parse("content://nowhere/x.csv"))
            assertEquals("保存失败：未指定导出日期", viewModel.uiState.value.locationExportMessage)
            assertTrue(viewModel.uiState.value.locationExportIsError)
        }
        // Rejected report inputs must never reach the module as report commands.
        assertTrue(module.received.none { it.startsWith("report") })
    }

    @Test
    fun shorePeerConfigBecomesPendingOnceThenRepeatsAsAPlainMessage() {
        // The identical line is played twice. Only the first should become the pending shore
        // fence, and the second shows as a plain raw frame.
        val line = "\$GYWLD,卡号:0000002,FC1,260442,1190954,200"
        module.play(line)
        waitUntil("pending shore fence") { viewModel.uiState.value.pendingShoreFence != null }
        assertEquals(FenceConfig.createCircle(1, 26.07367, 119.159, 200.0), viewModel.uiState.value.pendingShoreFence)
        module.play(line)
        // Waits by count because both plays carry the same content.
        waitUntil("second line") { viewModel.uiState.value.messages.count { it.content == line } == 2 }
        assertEquals(listOf("岸基围栏配置", "原始北斗帧"), viewModel.uiState.value.messages.filter { it.content == line }.map { it.title })
    }
}
