/*
 * Feeds single lines to FrameDecoder and checks the message it returns, along with the
 * LocationRecords it emits on locationEvents. decode turns each line into a message with a title,
 * content, type and the raw frame stripped of its line end. Lines that carry positions also
 * publish records on the flow.
 */
package com.galretix.app.data.protocol

import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.MessageType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameDecoderTest {

    private val decoder = FrameDecoder()

    @Test
    fun shortMessageIsDecodedFromItsHexPayload() {
        // The hex payload is read as UTF-8 bytes, and rawFrame keeps the frame without its
        // trailing \r\n.
        val message = decoder.decode("\$BDTCI,0000002,0000001,1,083000,2,0,E4BDA0E5A5BD*4B\r\n")
        assertEquals("你好", message.content)
        assertEquals("收到短消息", message.title)
        assertEquals(MessageType.Received, message.type)
        assertEquals("\$BDTCI,0000002,0000001,1,083000,2,0,E4BDA0E5A5BD*4B", message.rawFrame)
    }

    @Test
    fun locationReportAndNmeaSentenceEmitLocationRecords() = runTest {
        // The collector is started undispatched, so it subscribes to locationEvents before either
        // decode call emits. take(4) ends it after the three records from the report and the one
        // from the NMEA sentence.
        val events = async(start = CoroutineStart.UNDISPATCHED) { decoder.locationEvents.take(4).toList() }
        val report = decoder.decode("\$BDTXR,1,0000002,1,0830,4430377C3236303434322C313139313534377C2B312D322B302B33*36")
        assertEquals("定位上报 D07", report.title)
        val nmea = decoder.decode("\$GNRMC,083559.00,A,2604.4210,N,11909.5473,E,0.0,0.0,160925,,,A*49")
        assertEquals("定位数据", nmea.title)
        // NMEA degrees and minutes become decimal degrees. 2604.4210 is 26 + 4.4210 / 60 =
        // 26.073683, and 11909.5473 is 119 + 9.5473 / 60 = 119.159122.
        assertEquals("纬度: 26.073683°N\n经度: 119.159122°E", nmea.content)

        val records: List<LocationRecord> = events.await()
        assertEquals(listOf("LOCATION_REPORT", "LOCATION_REPORT", "LOCATION_REPORT", "NMEA"), records.map { it.source })
        assertEquals(listOf(26.0442, 26.0443, 26.0443), records.take(3).map { it.latitude })
        assertEquals(listOf(119.1547, 119.1545, 119.1548), records.take(3).map { it.longitude })
        assertEquals(26.073683, records[3].latitude, 1e-6)
    }

    @Test
    fun deviceLinesGetTheirLabels() {
        val battery = decoder.decode("Battery: 3900 mV, 85%")
        // The percentage is parsed out of the battery line into batteryPercent, besides the title.
        assertEquals(85, battery.batteryPercent)
        assertEquals("电池电量", battery.title)
        assertEquals("设备状态", decoder.decode("Current mode: RD").title)
        assertEquals("SOS发送成功", decoder.decode("SOS sent").title)
        // A card-info frame gets its own title, while a BDFKI receipt gets the generic raw-frame
        // title from the decoder.
        assertEquals("本机卡号", decoder.decode("\$BDICI,0123456,0,0*5E").title)
        assertEquals("原始北斗帧", decoder.decode("\$BDFKI,083000,TXA,Y,0,0*71").title)
        assertEquals("围栏报警", decoder.decode("ALARM:EXIT,FENCE:15,LAT:26.07,LNG:119.15").title)
        // Any line that no other rule recognises falls back to 设备消息.
        assertEquals("设备消息", decoder.decode("hello").title)
    }
}
