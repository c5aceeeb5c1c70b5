/*
 * Exercises BluetoothManager against a SimulatedBeidouModule installed on the Robolectric
 * Bluetooth adapter. It covers the permission gate, the paired-device list, a connect, write,
 * reply and disconnect round trip, and the adapter-off case. Each test builds its own manager,
 * while the module and the IO scope belong to the test instance and are torn down in stop. State
 * is read from the connectionState and devices flows. Replies arrive on incomingLines and a
 * collector on the IO scope gathers them. Asynchronous steps are awaited by polling rather than by
 * suspending.
 */
package com.galretix.app.data.bluetooth

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galretix.app.domain.model.BtDevice
import com.galretix.app.standin.SimulatedBeidouModule
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
    /**
     * The module is installed on the same adapter the manager reads, so it shows up as a paired
     * device once permissions allow.
     */
    private val module = SimulatedBeidouModule(adapter).install()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun stop() {
        // The scope is cancelled first, so the incomingLines collector ends before the module it
        // reads from is stopped.
        scope.cancel()
        module.stop()
    }

    /**
     * Polls the condition every 10 ms and fails with an IllegalStateException naming what after 5
     * seconds. Connecting and replies complete on other threads, so assertions must wait for them.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    @Test
    fun pairedModuleConnectsAnswersACommandAndDisconnects() {
        val bluetooth = BluetoothManager(app)
        bluetooth.refreshPairedDevices()
        // With no Bluetooth permissions granted, refreshPairedDevices reports PermissionRequired
        // instead of listing devices.
        assertEquals(ConnectionState.PermissionRequired, bluetooth.connectionState.value)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        bluetooth.refreshPairedDevices()
        val device = BtDevice("BD-Box", module.address)
        assertEquals(listOf(device), bluetooth.devices.value)

        // A CopyOnWriteArrayList is used because the collector appends on an IO thread while
        // waitFor reads it on the test thread.
        val lines = CopyOnWriteArrayList<String>()
        // Collection starts before connect, so the collector is already in place when the battery
        // reply arrives.
        scope.launch { bluetooth.incomingLines.collect { lines += it } }
        bluetooth.connect(module.address)
        waitFor("connected") { bluetooth.connectionState.value == ConnectionState.Connected(device) }

        assertTrue(bluetooth.write("battery\r\n"))
        waitFor("battery reply") { "Battery: 3900 mV, 66%" in lines }
        // The module records the command without its \r\n line end.
        assertEquals(listOf("battery"), module.received)

        bluetooth.disconnect()
        // disconnect moves the state to Disconnected with 已断开 before it returns.
        assertEquals(ConnectionState.Disconnected("已断开"), bluetooth.connectionState.value)
        // After disconnecting, write returns false and also moves the state to an Error carrying
        // 蓝牙未连接.
        assertFalse(bluetooth.write("battery\r\n"))
        assertEquals(ConnectionState.Error("蓝牙未连接"), bluetooth.connectionState.value)
    }

    @Test
    fun bluetoothOffIsReported() {
        // Only BLUETOOTH_CONNECT is granted here, which is enough to get past the permission check
        // to the adapter-off report.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        BluetoothManager(app).apply { refreshPairedDevices() }.let {
            assertEquals(ConnectionState.BluetoothOff, it.connectionState.value)
            assertTrue(it.devices.value.isEmpty())
        }
    }
}
