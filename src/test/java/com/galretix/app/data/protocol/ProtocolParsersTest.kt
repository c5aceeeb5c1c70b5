/*
 * Unit tests for the line-level protocol pieces: the CCTXA send-frame encoder and XOR checksum,
 * the BDFKI receipt parser, and the BDPWI beam-signal parser with its aggregated state and
 * timeout. They also cover the card-number parser, FenceProtocol's command encoders with its
 * config and alarm parsers, and ConversationMessageMapper's categories. Each parser returns null
 * for a line it rejects, and most tests pair accepted lines with near-miss rejects.
 */
package com.galretix.app.data.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolParsersTest {

    @Test
    fun sendFrameCarriesHexPayloadAndXorChecksum() {
        // The text is hex-encoded, 'H' as 48 and 'i' as 69, after the card id and two 1 fields. A
        // *, a checksum and \r\n follow.
        assertEquals("\$CCTXA,0000002,1,1,4869*7C\r\n", FrameEncoder().encodeSendFrame("0000002", "Hi"))
        // A one-character string XORs to its own code. '\n' is 10, printed as two upper-case hex
        // digits, 0A.
        assertEquals("0A", "\n".xorChecksum())
    }

    @Test
    fun bdfkiReceiptGivesSuccessOrFailureAndRejectsBadChecksum() {
        val parser = BdfkiParser()
        val ok = parser.parse("\$BDFKI,083000,TXA,Y,0,0*71")!!
        assertTrue(ok.success)
        assertEquals(0, ok.errorCode)
        // describeResult gives 发送成功 on success and 发送失败（错误码 N） otherwise, as the copy with code 7
        // shows.
        assertEquals("发送成功", parser.describeResult(ok))

        val failed = parser.parse("\$BDFKI,083000,TXA,N,5,0*63")!!
        assertFalse(failed.success)
        assertEquals(5, failed.errorCode)
        assertEquals("发送失败（错误码 7）", parser.describeResult(failed.copy(errorCode = 7)))

        // Changing only the checksum from 71 to 72 makes parse return null. So do a flag other
        // than Y or N and a sentence of another type.
        assertNull(parser.parse("\$BDFKI,083000,TXA,Y,0,0*72"))
        assertNull(parser.parse("\$BDFKI,083000,TXA,X,0,0"))
        assertNull(parser.parse("\$BDPWI,1,45"))
    }

    @Test
    fun bdpwiFramesOfThreeFiveAndSevenFieldsBuildSignalState() {
        val parser = BdpwiProtocolParser()
        // The parser stamps updatedAt, so it is zeroed with copy before comparing. A three-field
        // frame fills only the beam and the last value, 45, and leaves the middle two at 0.
        assertEquals(BeamSignal(3, 0, 0, 45, 0), parser.parseLine("\$BDPWI,3,45*00")!!.copy(updatedAt = 0))
        assertEquals(BeamSignal(4, 10, 20, 33, 0), parser.parseLine("\$BDPWI,4,10,20,33")!!.copy(updatedAt = 0))
        // In the seven-field forms the leading fields are zeros or a letter. 5,0,0,7,8,41 gives
        // BeamSignal(5, 7, 8, 41), and A,6,0,9,25,0 gives BeamSignal(6, 9, 0, 25).
        assertEquals(BeamSignal(5, 7, 8, 41, 0), parser.parseLine("\$BDPWI,5,0,0,7,8,41")!!.copy(updatedAt = 0))
        assertEquals(BeamSignal(6, 9, 0, 25, 0), parser.parseLine("\$BDPWI,A,6,0,9,25,0")!!.copy(updatedAt = 0))
        // Beam number 22 is rejected, and so is a sentence that is not BDPWI.
        assertNull(parser.parseLine("\$BDPWI,22,45"))
        assertNull(parser.parseLine("\$GPGSV,3,45"))

        // onRawDataReceived folds each accepted frame into signalState.
        parser.onRawDataReceived("\$BDPWI,3,45")
        parser.onRawDataReceived("\$BDPWI,7,42")
        parser.onRawDataReceived("\$BDPWI,9,25")
        val state = parser.signalState.value
        assertEquals(listOf(3, 7, 9), state.beams.map { it.beamNumber })
        // The aggregates follow from the three CNRs 45, 42 and 25. The maximum is 45, on beam 3,
        // and two of the three count as excellent, all but 25.
        assertEquals(45, state.maxCnr)
        assertEquals(4, state.level)
        assertEquals(3, state.bestBeamNumber)
        assertEquals(2, state.excellentBeamCount)
        assertEquals("\$BDPWI,9,25", state.lastRawFrame)
        assertEquals("环境良好", state.statusLabel)

        // Just under the timeout the beams are kept. At lastUpdatedAt + SIGNAL_TIMEOUT_MS the
        // whole state resets to an empty SignalState.
        parser.checkTimeout(state.lastUpdatedAt + 2_999)
        assertEquals(3, parser.signalState.value.beams.size)
        parser.checkTimeout(state.lastUpdatedAt + BdpwiProtocolParser.SIGNAL_TIMEOUT_MS)
        assertEquals(SignalState(), parser.signalState.value)
    }

    @Test
    fun ownCardIsReadFromCardFramesButNotAllZeros() {
        val parser = CardInfoParser()
        assertEquals("0123456", parser.parse("\$BDICI,0123456,0,0*5E")?.cardId)
        assertEquals("0654321", parser.parse("\$BDICP,0654321,0*5B")?.cardId)
        // An all-zero card number is rejected, and so is a frame whose checksum differs by one.
        assertNull(parser.parse("\$BDICP,0000000,0*5C"))
        assertNull(parser.parse("\$BDICI,0123456,0,0*5F"))
    }

    @Test
    fun fenceCommandsConfigsAndAlarmsRoundTrip() {
        // Coordinates are rounded to five decimals, 26.073684 to 26.07368 and 119.159121 to
        // 119.15912. The radius is printed as a Double.
        assertEquals("set_fence:c,15,26.07368,119.15912,200.0\r\n", FenceProtocol.encodeSetCircle(15, 26.073684, 119.159121, 200.0))
        // A polygon command sends the vertex count, then each latitude and longitude pair, each
        // padded to five decimals.
        assertEquals("set_fence:p,16,3,26.00000,119.00000,26.10000,119.00000,26.10000,119.10000\r\n",
            FenceProtocol.encodeSetPolygon(16, listOf(26.0 to 119.0, 26.1 to 119.0, 26.1 to 119.1)))

        val circle = FenceProtocol.parseFenceConfig("FENCE_CFG:C,15,26.07,119.15,200")!!
        assertEquals(listOf(26.07, 119.15, 200.0), listOf(circle.centerLat, circle.centerLng, circle.radiusM))
        val polygon = FenceProtocol.parseFenceConfig("FENCE_CFG:P,16,3,26.0,119.0,26.1,119.0,26.1,119.1")!!
        assertEquals(3, polygon.vertices.size)
        // A declared count of 4 with only three pairs is rejected.
        assertNull(FenceProtocol.parseFenceConfig("FENCE_CFG:P,16,4,26.0,119.0,26.1,119.0,26.1,119.1"))

        // Compact coordinates are whole degrees followed by minutes to two decimals. 260442 is 26
        // + 4.42 / 60 = 26.07367, and 1190954 is 119 + 9.54 / 60 = 119.159.
        val compact = FenceProtocol.parseFenceConfig("FC1,260442,1190954,200")!!
        assertEquals(26.07367, compact.centerLat!!, 1e-5)
        assertEquals(119.159, compact.centerLng!!, 1e-5)
        val offsets = FenceProtocol.parseFenceConfig("FQ2,260000,1190000,10,0,10,10")!!
        // In the FQ form the vertices after the origin are offsets in thousandths of a degree.
        // Each offset is taken from the origin, not from the previous vertex, so 10,0 gives 26.01,
        // 119.0 and 10,10 gives 26.01, 119.01.
        assertEquals(listOf(26.0 to 119.0, 26.01 to 119.0, 26.01 to 119.01), offsets.vertices)
        // FC12 is rejected, although FC1 with the same fields is accepted.
        assertNull(FenceProtocol.parseFenceConfig("FC12,260442,1190954,200"))

        val alarm = FenceProtocol.parseAlarm("ALARM:EXIT,FENCE:15,LAT:26.07,LNG:119.15")!!
        assertEquals("离开围栏", alarm.typeLabel())
        assertEquals(15L, alarm.fenceId)
        // An alarm without its LNG field is rejected.
        assertNull(FenceProtocol.parseAlarm("ALARM:EXIT,FENCE:15,LAT:26.07"))
    }

    @Test
    fun mapperSortsPayloadsIntoCategories() {
        fun map(text: String, received: Boolean = true) = ConversationMessageMapper.map(text, received)
        // A location-report payload maps to the location category.
        assertEquals(ConversationMessageMapper.CATEGORY_LOCATION, map("D07|260442,1191547|+1-2").category)
        assertEquals(ConversationMessageContent("FENCE", "收到圆形围栏 #1，半径 200 米"), map("FC1,260442,1190954,200"))
        // received = false switches the wording from 收到 to 发送, here for a three-sided polygon.
        assertEquals("发送3边形围栏 #2", map("FQ2,260000,1190000,10,0,10,10", received = false).content)
        assertEquals(ConversationMessageContent("ALARM", "离开围栏 #15"), map("ALARM:EXIT,FENCE:15,LAT:26.07,LNG:119.15"))
        // An alarm line that cannot be parsed still maps to ALARM, with a fixed notice.
        assertEquals(ConversationMessageContent("ALARM", "无法解析的围栏报警"), map("ALARM:JUMP"))
        // A second alarm layout, FENCE:ENTER with ID, is also recognised.
        assertEquals(ConversationMessageContent("ALARM", "进入围栏 #3"), map("FENCE:ENTER,ID:3,L:26.1,N:119.2"))
        assertEquals(ConversationMessageContent("SOS", "SOS 紧急求救"), map("sos"))
        // Lower-case sos still maps to SOS, and plain text is trimmed.
        assertEquals(ConversationMessageContent("TEXT", "你好"), map(" 你好 "))
    }
}
