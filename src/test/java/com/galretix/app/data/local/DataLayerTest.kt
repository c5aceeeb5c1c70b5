/*
 * Runs the Room-backed repositories against a database that DatabaseModule builds for each test
 * and that is closed afterwards. The first test follows sent conversation rows from SENDING
 * through acknowledgements and checks that received frames are parsed and stored only once. The
 * second checks per-day location statistics, CSV export of one day and deletion by date. The third
 * checks fence storage through BeidouRepository. Each read takes the first emission of a
 * repository flow as the current table contents.
 */
package com.galretix.app.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galretix.app.data.bluetooth.BluetoothManager
import com.galretix.app.data.protocol.FrameDecoder
import com.galretix.app.data.protocol.FrameEncoder
import com.galretix.app.data.repository.BeidouConversationRepository
import com.galretix.app.data.repository.BeidouRepository
import com.galretix.app.data.repository.LocationRepository
import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.domain.model.FenceConfig
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance gets a fresh database, and close releases it after the test.
     */
    private val db = DatabaseModule.provideDatabase(context)
    private val history = BeidouConversationRepository(DatabaseModule.provideBeidouConversationDao(db))
    private val locations = LocationRepository(DatabaseModule.provideLocationDao(db))

    @After
    fun close() = db.close()

    @Test
    fun sentRowsSettleInSendOrderAndReceivedFramesAreStoredOnce() = runBlocking {
        for (text in listOf("a", "b", "c")) {
            // Each row stores the target card, the text, its raw frame and the protocol name, and
            // all three rows start as SENDING.
            history.insertSent("0000002", text, "\$CCTXA,0000002,1,1,61*00", "CCTXA")
            // The short sleep gives each row a distinct createdAt, so sortedBy below reproduces
            // send order.
            Thread.sleep(3)
        }
        assertEquals(listOf("SENDING", "SENDING", "SENDING"), history.allRecords.first().map { it.status })
        // Acknowledgements settle SENDING rows oldest first. The first ack marks a as SUCCESS, and
        // the failing ack with code 5 marks b as FAILED. markPendingSentUnknown then moves
        // whatever is still pending, here c, to SENT_UNKNOWN with error code 0.
        history.updateSentAck(true)
        history.updateSentAck(false, 5)
        history.markPendingSentUnknown()
        val sent = history.allRecords.first().sortedBy { it.createdAt }
        assertEquals(listOf("SUCCESS", "FAILED", "SENT_UNKNOWN"), sent.map { it.status })
        assertEquals(listOf(0, 5, 0), sent.map { it.errorCode })

        val frame = "\$BDTCI,0000002,0000001,1,083000,2,0,E4BDA0E5A5BD*4B"
        // The first copy of a received frame is stored and returns true.
        assertTrue(history.insertReceivedIfAbsent(frame))
        // The same frame with a trailing \r\n counts as already present. A line that is not a
        // received-message frame is not stored either. Both return false.
        assertFalse(history.insertReceivedIfAbsent("$frame\r\n"))
        assertFalse(history.insertReceivedIfAbsent("hello"))
        val received = history.allRecords.first().filter { it.direction == BeidouConversationRepository.DIR_RECEIVED }
        assertEquals(1, received.size)
        // The stored row takes the sender card from the frame and the content decoded from its hex
        // payload. Its category is TEXT and its protocol name is BDTCI.
        assertEquals(listOf("0000002", "你好", "TEXT", "RECEIVED", "BDTCI"), received[0].let {
            listOf(it.peerCardId, it.content, it.category, it.status, it.protocol)
        })
    }

    @Test
    fun dailyStatsCountEachDayAndItsAlarmsAndCsvExportsOneDay() = runBlocking {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The two fixes fall on consecutive days, 25.5 hours apart.
        val day1 = fmt.parse("2026-03-01 08:00:00")!!.time
        val day2 = fmt.parse("2026-03-02 09:30:00")!!.time
        locations.insert(LocationRecord(timestamp = day1, latitude = 26.0, longitude = 119.0, source = "NMEA"))
        // The raw frame holds a comma and double quotes, which exercises CSV quoting below.
        locations.insert(LocationRecord(timestamp = day2, latitude = 26.1, longitude = 119.1, source = "NMEA", rawFrame = "\$GNRMC,\"x\""))
        // The alarm point is stored as a location row one minute after the second fix, so that day
        // has two rows, one of them an alarm.
        locations.insertAlarmPoint(FenceAlarm(FenceAlarm.AlarmType.EXIT, 15, 26.2, 119.2, timestamp = day2 + 60_000))

        val stats = locations.getDailyStats().first()
        // Days come newest first. The alarm row counts toward both count and alarmCount, and
        // firstTs and lastTs span the day's earliest and latest rows.
        assertEquals(listOf("2026-03-02", "2026-03-01"), stats.map { it.dateLabel })
        assertEquals(listOf(2, 1), stats.map { it.count })
        assertEquals(listOf(1, 0), stats.map { it.alarmCount })
        assertEquals(listOf(day2, day2 + 60_000), listOf(stats[0].firstTs, stats[0].lastTs))

        val out = ByteArrayOutputStream()
        locations.exportCsv(out, "2026-03-02")
        // The export starts with a UTF-8 byte order mark and a header. The raw frame is wrapped in
        // quotes with each inner quote doubled, so $GNRMC,"x" becomes "$GNRMC,""x""". The alarm
        // row has source ALARM, an empty quoted raw frame and the label 离开围栏. Its time 09:31:00 is
        // day2 plus 60 000 ms.
        assertEquals(
            "\uFEFF序号,时间,纬度,经度,数据来源,原始帧,报警\n" +
                "1,2026-03-02 09:30:00,26.1,119.1,NMEA,\"\$GNRMC,\"\"x\"\"\",\n" +
                "2,2026-03-02 09:31:00,26.2,119.2,ALARM,\"\",离开围栏\n",
            out.toString("UTF-8")
        )
        // Deleting the second day removes both of its rows, leaving the first day's single fix.
        locations.deleteByDate("2026-03-02")
        assertEquals(1, locations.getCount())
    }

    @Test
    fun fencesAreStoredReplacedDeletedAndResetToDefaults() = runBlocking {
        // BeidouRepository needs a BluetoothManager and both codecs, but only its fence storage is
        // used here.
        val repository = BeidouRepository(context, BluetoothManager(context), FrameEncoder(), FrameDecoder())
        // Resetting first makes the starting set the defaults, with ids 15, 16 and 18.
        repository.resetFenceConfigs()
        assertEquals(listOf(15L, 16L, 18L), repository.fenceConfigs.first().map { it.id })

        repository.setFence(FenceConfig.createCircle(20, 26.0, 119.0, 300.0))
        // Setting an existing id replaces that fence and moves it to the end. After adding 20,
        // replacing 15 and deleting 16, the order is 18, 20, 15.
        repository.setFence(FenceConfig.createCircle(15, 26.5, 119.5, 50.0))
        repository.deleteFence(16)
        val stored = repository.fenceConfigs.first()
        assertEquals(listOf(18L, 20L, 15L), stored.map { it.id })
        assertEquals(FenceConfig.createCircle(15, 26.5, 119.5, 50.0), stored.last())
        // Default fence 18 is a polygon with four vertices.
        assertEquals(4, stored.first().vertices.size)

        repository.resetFenceConfigs()
        assertEquals(listOf(15L, 16L, 18L), repository.fenceConfigs.first().map { it.id })
    }
}
