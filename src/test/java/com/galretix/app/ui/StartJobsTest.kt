package com.galretix.app.ui

import com.galretix.app.standin.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobsTest : AppDriver() {

    @Test
    fun splashThenMainScreenThenConnectAndDisconnect() {
        waitForText("BeiDou Short Message")
        waitForText("通信")
        waitForText("需要蓝牙权限", substring = true)
        answerPermissions()
        waitForText("BD-Box")
        click("连接")
        waitForText("已连接 BD-Box")
        assertEquals("mode get", module.awaitCommand { it == "mode get" })
        click("断开")
        waitForText("已断开", substring = true)
    }
}
