/*
 * Drives the location and fence screens through AppDriver on a 400×860 dp window, with the
 * simulated module connected before each test. Positions are fed by playing a location report and
 * an NMEA sentence, which together yield four records. The tests check the location page, CSV
 * export, sharing and day deletion, and fences created by tapping the radar, then deleted, sent
 * and queried. They also cover fence alarms and fences pushed from shore. Radar tests switch the
 * Compose clock to manual and step it with frames.
 */
package com.galretix.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.click as tap
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.galretix.app.domain.radar.SeaTestRadarCalculator
import com.galretix.app.standin.AppDriver
import com.galretix.app.ui.location.RadarMapping
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class LocationFenceJobsTest : AppDriver() {

    private val nmea = "\$GNRMC,083559.00,A,2604.4210,N,11909.5473,E,0.0,0.0,160925,,,A*49"
    private val report = "\$BDTXR,1,0000002,1,0830,4430377C3236303434322C313139313534377C2B312D322B302B33*36"

    @Before
    fun connect() = startConnected()

    private fun receivePositions() {
        module.play(report)
        // The NMEA line follows 50 ms after the report. The report gives three records and the
        // sentence one, four in all.
        module.play(nmea, delayMs = 50)
        waitUntil("positions stored") { viewModel.uiState.value.locationRecords.size == 4 }
    }

    /**
     * Advances the Compose clock one frame and drains the main looper, twenty times over, so taps
     * and dialogs are processed while autoAdvance is off.
     */
    private fun frames() = repeat(20) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches only a node that has both the text and a click action, so a plain label with the
     * same text is not chosen.
     */
    private fun clickButton(text: String) {
        waitForText(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    @Test
    fun positionsShowOnTheLocationPageTodayHistoryDayAndRadar() {
        receivePositions()
        click("定位")
        waitForText("最新定位")
        waitForText("26.073683°")
        waitForText("今天 4 条")
        assertTrue(!showing("等待定位"))
        click("查看历史")
        waitForText("共 4 条", substring = true)
        click("查看 ›")
        waitForText("共 4 条定位")
        assertTrue(showing("NMEA"))
    }

    @Test
    fun dayIsExportedAsCsvSharedAndDeleted() {
        receivePositions()
        click("定位")
        click("导出今天")
        // Export asks for a document with ACTION_CREATE_DOCUMENT. The test answers with a
        // temporary file's URI, as if the user had picked it.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File.createTempFile("export", ".csv")
        compose.runOnUiThread {
            shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitForText("已保存到所选位置", substring = true)
        click("分享")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
        // The header plus four data rows gives five lines once the trailing newline is trimmed.
        // The NMEA frame contains commas, so it is quoted.
        val csv = file.readText(Charsets.UTF_8)
        assertTrue(csv.startsWith("\uFEFF序号,时间,纬度,经度,数据来源,原始帧,报警\n"))
        assertEquals(5, csv.trim().lines().size)
        assertTrue(csv.contains(",NMEA,\"$nmea\","))

        click("查看历史")
        waitForText("共 4 条", substring = true)
        // Dragging the day row by 150 reveals its delete strip.
        drag("共 4 条", 150f, substring = true)
        // A tap on the revealed strip's lower edge, not only its middle, asks to delete the day.
        val edge = node("共 4 条", substring = true).fetchSemanticsNode().boundsInRoot.bottom + 11 * compose.activity.resources.displayMetrics.density
        val strip = node("删除").fetchSemanticsNode().boundsInRoot.center.x
        compose.onRoot().performTouchInput { tap(Offset(strip, edge)) }
        // The strip opens a confirmation whose 删除 button performs the deletion.
        clickButton("删除")
        waitForText("暂无历史数据")
        assertTrue(viewModel.uiState.value.locationRecords.isEmpty())
    }

    @Test
    fun fencesAreAddedFromTheRadarDeletedSentQueriedAndReset() {
        receivePositions()
        click("定位")
        // The radar ticks every second, so with a dialog open the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        // "N" sits in the radar's top-right corner; the radar is centred and 300 dp high.
        val corner = node("N").fetchSemanticsNode().boundsInRoot
        // The radar is centred, so its left edge is the root width minus its right edge, and width
        // = 2·right − root width. For a 400 px root and a right edge at 380, the width is 360.
        val width = 2 * corner.right - compose.onRoot().fetchSemanticsNode().size.width
        // The radar's 300 dp height, converted to pixels.
        val height = 300 * compose.activity.resources.displayMetrics.density
        // A tap away from every fence opens the add dialog there.
        for ((fx, fy) in listOf(0.1f to 0.1f, 0.9f to 0.9f, 0.1f to 0.9f, 0.9f to 0.1f)) {
            // Points sit 10% or 90% across and down the radar box, and the first one that opens a
            // dialog ends the loop.
            compose.onRoot().performTouchInput { tap(Offset(corner.right - width + fx * width, corner.top + fy * height)) }
            frames()
            if (ShadowDialog.getLatestDialog()?.isShowing == true) break
        }
        // Confirming the dialog sends a circle fence with id 20 to the module.
        compose.onNodeWithText("确认创建").performClick()
        frames()
        // Automatic advance is restored once the dialog is closed, so later waits make progress.
        compose.mainClock.autoAdvance = true
        commandSent { it.startsWith("set_fence:c,20,") }

        click("围栏")
        waitForText("圆形围栏 #20")
        // Dragging reveals the row's delete action. Deleting sends del_fence:15 and removes the
        // fence from uiState.
        drag("圆形围栏 #15", -150f)
        click("删除")
        commandSent { it == "del_fence:15" }
        waitUntil("#15 gone") { viewModel.uiState.value.fenceConfigs.none { it.id == 15L } }

        click("5边形围栏 #16")
        click("下发到设备")
        // Default fence 16 is a five-sided polygon whose first vertex is 26.07016, 119.15978.
        commandSent { it.startsWith("set_fence:p,16,5,26.07016,119.15978") }
        click("关闭")

        click("查询设备")
        commandSent { it == "list_fence" }
        // Waits until the module's answer to list_fence yields two or more 围栏配置 messages.
        waitUntil("module's fences") { viewModel.uiState.value.messages.count { it.title == "围栏配置" } >= 2 }

        click("恢复默认")
        waitUntil("defaults") { viewModel.uiState.value.fenceConfigs.map { it.id } == listOf(15L, 16L, 18L) }
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun aTapOnAPolygonVertexFarFromItsFirstSelectsThatFence() {
        module.play(nmea)
        waitUntil("a position") { viewModel.uiState.value.locationRecords.isNotEmpty() }
        click("定位")
        compose.mainClock.autoAdvance = false
        // The radar box: "N" sits 20 dp inside its right edge and 16 dp below its top.
        val density = compose.activity.resources.displayMetrics.density
        val corner = node("N").fetchSemanticsNode().boundsInRoot
        val right = corner.right + 20 * density
        // The width follows from horizontal centring, as in the fence test, and the height is 300
        // dp.
        val size = Size(2 * right - compose.onRoot().fetchSemanticsNode().size.width, 300 * density)
        val state = viewModel.uiState.value
        // The snapshot the radar draws is rebuilt from uiState, so a vertex can be placed in
        // canvas coordinates.
        val snapshot = SeaTestRadarCalculator.buildSnapshot(state.locationRecords, state.fenceConfigs, System.currentTimeMillis())
        // With scale 1 and no pan, RadarMapping gives the vertex's offset from the radar's
        // top-left corner. Vertex 2 is taken so the tap lands away from vertex 0.
        val vertex = RadarMapping(snapshot.viewport, size, 1f, Offset.Zero)
            .toCanvas(snapshot.fences.first { it.config.id == 16L }.vertices[2])
        // Adding the radar's top-left corner in root coordinates turns that offset into a tap
        // position.
        compose.onRoot().performTouchInput { tap(Offset(right - size.width, corner.top - 16 * density) + vertex) }
        frames()
        // A hit on the fence selects it rather than opening the add dialog. The selection shows
        // #16 with its App 辅助 tag.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        waitForText("#16 · App 辅助", substring = true)
    }

    @Test
    fun fenceAlarmShowsItsDialogStoresThePointAndIsDismissed() {
        module.play("ALARM:EXIT,FENCE:15,LAT:26.07,LNG:119.15")
        waitForText("围栏编号：#15")
        // The alarm is also stored as a location row with source ALARM and alarm type EXIT.
        waitUntil("alarm point") { viewModel.uiState.value.locationRecords.any { it.source == "ALARM" && it.alarmType == "EXIT" } }
        click("已知晓")
        waitUntil("dialog closed") { !showing("围栏编号：#15") }
        // Acknowledging the alarm clears pendingAlarm.
        assertNull(viewModel.uiState.value.pendingAlarm)
    }

    @Test
    fun shoreFenceIsConfirmedAndStored() {
        // A shore frame carrying the compact circle FC1 asks for confirmation before anything is
        // sent.
        module.play("\$GYWLD,卡号:0000002,FC1,260442,1190954,200")
        waitForText("岸基围栏下发：圆形围栏 #1")
        click("设置围栏")
        // The compact 260442 and 1190954 become 26.07367 and 119.15900, as in the parser test.
        commandSent { it.startsWith("set_fence:c,1,26.07367,119.15900,200.0") }
        waitUntil("stored") { viewModel.uiState.value.fenceConfigs.any { it.id == 1L } }
        assertNull(viewModel.uiState.value.pendingShoreFence)
    }
}
