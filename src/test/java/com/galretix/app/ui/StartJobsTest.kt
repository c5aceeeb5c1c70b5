/*
 * Drives the real app under Robolectric to check startup and the Bluetooth link. The splash must
 * clear before the permission prompt shows, the bonded device appears only after permissions are
 * answered, and a connect-then-disconnect round trip leaves the view model Disconnected.
 */
package com.galretix.app.ui

import com.galretix.app.data.bluetooth.ConnectionState
import com.galretix.app.standin.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobsTest : AppDriver() {

    @Test
    fun splashGivesWayToTheMainScreenAndThePermissionAnswerListsDevices() {
        waitForText("BeiDou Short Message")
        waitForText("通信")
        waitUntil("splash gone") { !showing("BeiDou Short Message") }
        waitForText("需要蓝牙权限", substring = true)
        // Before permissions are answered, the bonded device's name must not be listed.
        assertFalse(showing("BD-Box"))
        answerPermissions()
        waitForText("BD-Box")
    }

    @Test
    fun deviceConnectsAndDisconnects() {
        answerPermissions()
        click("连接")
        waitForText("已连接 BD-Box")
        // The module logs every line the app writes, so this proves the link carried traffic.
        commandSent { it == "mode get" }
        click("断开")
        waitForText("已断开：已断开")
        assertEquals(ConnectionState.Disconnected("已断开"), viewModel.uiState.value.connectionState)
    }
}
