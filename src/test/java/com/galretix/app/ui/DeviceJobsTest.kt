/*
 * Drives the whole app through AppDriver, with a simulated module connected before each test. It
 * covers timed reporting, cyclic sending, the battery query and the signal-detection page. Each
 * test acts through visible labels, then checks the commands the module received and the view
 * model's uiState, waiting for asynchronous replies.
 */
package com.galretix.app.ui

import com.galretix.app.standin.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest : AppDriver() {

    @Before
    fun connect() = startConnected()

    @Test
    fun reportByTimeIsSetAndOneBelowSixtySecondsIsRefused() {
        typeInto("秒 / 米", "120")
        click("定时上报")
        commandSent { it == "report sec 120" }
        // The module's answer appears as a message that echoes the command under the title 上报状态.
        waitUntil("the module's reply") { viewModel.uiState.value.messages.any { it.content == "report sec 120" && it.title == "上报状态" } }

        // Below 60 seconds the app shows an error, and the command never reaches the module.
        typeInto("秒 / 米", "30")
        click("定时上报")
        waitForText("定时上报必须大于等于 60 秒")
        assertFalse(module.received.contains("report sec 30"))
    }

    @Test
    fun cycleSendSendsNumberedTrackedMessagesUntilStopped() {
        click("循环发送")
        // The first cycle message goes out as a CCTXA frame to the target card and is tracked in
        // history like any other send.
        commandSent { it.startsWith("\$CCTXA,0000002,1,1,31*") }
        waitForText("循环发送中 · 已发 1 条")
        // Its history row settles to SUCCESS once the module's receipt arrives.
        waitUntil("history row settled") { viewModel.uiState.value.conversationRecords.singleOrNull()?.status == "SUCCESS" }
        click("停止循环")
        waitForText("循环发送未开启")
    }

    @Test
    fun batteryIsQueriedAfterConnectShownAndClearedOnDisconnect() {
        // The app queries the battery by itself after connecting, so this waits up to 15 s for the
        // command.
        commandSent(timeoutMs = 15_000) { it == "battery" }
        waitForText("电量 66%")
        click("断开")
        waitUntil("battery cleared") { !showing("电量", substring = true) }
    }

    @Test
    fun signalDetectionShowsBeamsFromFramesAndClearsWhenTheyStop() {
        click("信号")
        waitForText("信号检测")
        waitForText("检测中")
        module.play("\$BDPWI,3,45")
        module.play("\$BDPWI,7,42")
        module.play("\$BDPWI,9,25")
        waitForText("波束 3")
        waitForText("环境良好")
        assertEquals(listOf(3, 7, 9), viewModel.uiState.value.signalState.topBeams.map { it.beamNumber })
        // Once frames stop arriving, the parser's timeout clears the beams and the page returns to
        // its waiting text.
        waitUntil("signal cleared", timeoutMs = 10_000) { showing("等待信号数据") }
        click("‹ 返回")
        waitForText("通信")
    }
}
