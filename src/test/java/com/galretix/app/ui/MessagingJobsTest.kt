/*
 * Drives the messaging screens through AppDriver, with the simulated module connected before each
 * test. The tests set the target card and read the module's own card, and switch between RN and RD
 * modes. They send text and SOS frames and check their receipts and history rows. They also list
 * incoming messages and store each only once, send raw commands and show input errors. Checks
 * combine the commands the module received, the text on screen and the view model's uiState.
 */
package com.galretix.app.ui

import com.galretix.app.domain.model.AppMode
import com.galretix.app.standin.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest : AppDriver() {

    /**
     * This is the same BDTCI frame as in the decoder tests, which decodes to 你好 from card 0000002.
     */
    private val incoming = "\$BDTCI,0000002,0000001,1,083000,2,0,E4BDA0E5A5BD*4B"

    @Before
    fun connect() = startConnected()

    @Test
    fun targetCardIsSetOnTheModuleAndOwnCardIsReadFromIt() {
        typeInto("目标卡号", "0000009")
        click("设置目标")
        commandSent { it == "target 0000009" }
        // The new target also lands in cardConfig.
        waitUntil("target stored") { viewModel.uiState.value.cardConfig.targetCardId == "0000009" }

        // The simulated module answers cardword with this number.
        module.selfCard = "0123456"
        click("读取卡号")
        commandSent { it == "cardword" }
        waitForText("0123456")
        assertEquals("0123456", viewModel.uiState.value.cardConfig.selfCardId)
    }

    @Test
    fun modeSwitchesToRnAndBackToReadyRd() {
        click("RN 定位")
        waitUntil("RN") { viewModel.uiState.value.appMode == AppMode.RN }
        // The module itself switches mode, not just the app's state.
        assertEquals("RN", module.mode)
        click("RD 北斗")
        // Returning to RD counts as done only once rdReady is also set.
        waitUntil("RD ready") { viewModel.uiState.value.let { it.appMode == AppMode.RD && it.rdReady } }
    }

    @Test
    fun textIsSentAfterTheHandshakeAndItsReceiptSettlesTheHistoryRow() {
        typeInto("短报文", "你好")
        click("发送")
        // A text send first puts the module into RD mode, then sends the CCTXA frame with the text
        // as UTF-8 hex.
        commandSent { it == "rd mode" }
        assertEquals("\$CCTXA,0000002,1,1,E4BDA0E5A5BD*7B", commandSent { it.startsWith("\$CCTXA") })
        waitForText("发送成功")
        assertEquals("你好", viewModel.uiState.value.conversationRecords.single().content)
        // The receipt appears exactly once among the messages.
        assertEquals(1, viewModel.uiState.value.messages.count { it.title == "北斗发送回执" && it.content == "发送成功" })
    }

    @Test
    fun sosIsSentAndTheModulesNoticeIsShownThenDismissed() {
        click("SOS")
        // SOS goes out as a CCTXA frame to the target card, and its history row is filed under the
        // SOS category.
        commandSent { it.startsWith("\$CCTXA,0000002,1,1,534F53*") }
        waitForText("SOS 已发出")
        click("知道了")
        waitUntil("notice closed") { !showing("SOS 已发出") }
        assertEquals("SOS", viewModel.uiState.value.conversationRecords.single().category)
    }

    @Test
    fun incomingMessageIsListedAndStoredOnceAcrossTabsAndClears() {
        module.play(incoming)
        // The same frame arrives twice, 100 ms apart. Both copies are listed as messages, but
        // history keeps one row.
        module.play(incoming, delayMs = 100)
        waitForText("来自 0000002")
        waitUntil("both lines read") { viewModel.uiState.value.messages.count { it.title == "收到短消息" } == 2 }
        assertEquals(1, viewModel.uiState.value.conversationRecords.size)

        click("解析")
        waitForText("收到短消息", substring = true)
        click("原始")
        waitForText(incoming)
        // 清空 on the raw tab clears the message list. The conversation history is cleared
        // separately, behind a confirmation.
        click("清空")
        waitUntil("list cleared") { !showing(incoming) }

        click("会话")
        click("清空记录")
        click("清空")
        waitUntil("history cleared") { viewModel.uiState.value.conversationRecords.isEmpty() }
        assertFalse(showing("来自 0000002"))
    }

    @Test
    fun rawCommandIsSentWithItsLineEndAndRawFrameIsRecorded() {
        click("原始")
        typeInto("原始命令", "battery")
        click("发送命令")
        commandSent { it == "battery" }
        waitForText("Battery: 3900 mV, 66%")

        // A CCTXA frame typed by hand is also recorded in history, with its peer card and decoded
        // text.
        typeInto("原始命令", "\$CCTXA,0000003,1,1,4869*7D")
        click("发送命令")
        commandSent { it == "\$CCTXA,0000003,1,1,4869*7D" }
        waitUntil("history row") { viewModel.uiState.value.conversationRecords.any { it.peerCardId == "0000003" && it.content == "Hi" } }
    }

    @Test
    fun errorIsShownAndDismissed() {
        // A two-digit card number breaks the 4–12 digit rule, so an error dialog shows.
        typeInto("目标卡号", "12")
        click("设置目标")
        waitForText("卡号必须为 4-12 位数字")
        click("知道了")
        waitUntil("error dismissed") { !showing("卡号必须为 4-12 位数字") }
    }
}
