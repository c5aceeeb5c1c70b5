/*
 * Manages one classic Bluetooth serial link to a paired device and reports on it through flows.
 * refreshPairedDevices builds the device list and the address lookup that connect needs, so it
 * must run first. connect then opens an RFCOMM socket on a background thread and, on success,
 * hands it to a reader thread that emits each received line. write sends text through that
 * reader's socket, and disconnect tears down both threads. Outcomes and failures go to
 * connectionState, and the manager's monitor orders a successful connect against a concurrent
 * disconnect.
 */
package com.galretix.app.data.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.galretix.app.domain.model.BtDevice
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class BluetoothManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Well-known Serial Port Profile UUID that the RFCOMM socket is opened against.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Null on hardware without Bluetooth, in which case refreshPairedDevices reports an error.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Maps each address to its platform device; each refresh rebuilds it and connect reads it.
     * Devices whose address can't be read share the key "--", so only the last of them is kept.
     */
    private val deviceMap = mutableMapOf<String, BluetoothDevice>()

    private val _devices = MutableStateFlow<List<BtDevice>>(emptyList())
    val devices: StateFlow<List<BtDevice>> = _devices

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * Lines are sent with tryEmit, so they are dropped when nothing collects, and a line is lost
     * once 128 are waiting for a slow collector.
     */
    private val _incomingLines = MutableSharedFlow<String>(extraBufferCapacity = 128)
    val incomingLines: SharedFlow<String> = _incomingLines

    private var connectThread: Thread? = null
    /** The socket of the latest connect attempt; closing it is what aborts a blocked connect(). */
    private var connectingSocket: BluetoothSocket? = null
    /**
     * Non-null only while a link is up; write depends on it.
     */
    private var connectedThread: ConnectedThread? = null

    fun hasConnectPermission(): Boolean {
        // Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks run in the order adapter, permission, enabled; the first that fails sets the state
     * and leaves the previous device list unchanged.
     */
    fun refreshPairedDevices() {
        val btAdapter = adapter
        if (btAdapter == null) {
            _connectionState.value = ConnectionState.Error("设备不支持蓝牙")
            return
        }
        if (!hasConnectPermission()) {
            _connectionState.value = ConnectionState.PermissionRequired
            return
        }
        if (!btAdapter.isEnabled) {
            _connectionState.value = ConnectionState.BluetoothOff
            return
        }

        try {
            // A null set is treated as no paired devices.
            val paired = btAdapter.bondedDevices ?: emptySet()
            deviceMap.clear()
            // The map and the list are rebuilt together, so connect finds only the addresses that
            // are shown; the list is sorted by display name.
            _devices.value = paired.map {
                val model = BtDevice(name = safeName(it), address = safeAddress(it))
                deviceMap[model.address] = it
                model
            }.sortedBy { it.name }
        } catch (_: SecurityException) {
            _connectionState.value = ConnectionState.PermissionRequired
        }
    }

    fun connect(address: String) {
        // Unknown addresses, including any before the first refresh, are ignored without a state
        // change.
        val device = deviceMap[address] ?: return
        val model = BtDevice(name = safeName(device), address = safeAddress(device))

        // Ends any previous link or pending attempt first, so the state passes through
        // Disconnected before Connecting.
        disconnect("重新连接中")

        connectThread = Thread {
            _connectionState.value = ConnectionState.Connecting(model)
            var socket: BluetoothSocket? = null
            try {
                val btAdapter = adapter
                btAdapter?.cancelDiscovery()

                socket = device.createRfcommSocketToServiceRecord(sppUuid)
                // The socket is stored before the blocking connect() so that disconnect can close
                // it, which makes connect() throw and ends this thread.
                connectingSocket = socket
                socket.connect()

                // This uses the same monitor as disconnect. If disconnect ran first, the interrupt
                // flag is set; if it runs later, it cancels the thread stored here.
                synchronized(this@BluetoothManager) {
                    // disconnect() or a newer connect() gave up on this attempt while it blocked.
                    if (Thread.currentThread().isInterrupted) {
                        socket.close()
                        return@Thread
                    }
                    val thread = ConnectedThread(socket)
                    connectedThread = thread
                    _connectionState.value = ConnectionState.Connected(model)
                    thread.start()
                }
            } catch (ex: IOException) {
                try {
                    socket?.close()
                } catch (_: IOException) {
                }
                // A failure caused by disconnect closing the socket stays silent. Otherwise Error
                // is followed by Disconnected, and because StateFlow keeps only the latest value,
                // a slow collector may see only the second.
                if (!Thread.currentThread().isInterrupted) {
                    _connectionState.value = ConnectionState.Error("连接失败: ${ex.message}")
                    _connectionState.value = ConnectionState.Disconnected("连接失败")
                }
            } catch (_: SecurityException) {
                _connectionState.value = ConnectionState.PermissionRequired
            }
        }.also { it.start() }
    }

    /**
     * Returns false and sets Error when no link is up. The command's UTF-8 bytes are sent as
     * given, so the caller must include any line terminator.
     */
    fun write(command: String): Boolean {
        val thread = connectedThread
        if (thread == null) {
            _connectionState.value = ConnectionState.Error("蓝牙未连接")
            return false
        }
        // Locking the reader thread stops writes from different callers from interleaving on the
        // stream.
        return synchronized(thread) {
            thread.write(command)
        }
    }

    /**
     * Shares the manager's monitor with the connect thread's hand-off and the reader's cleanup. It
     * always ends in Disconnected(reason), even when nothing was open.
     */
    @Synchronized
    fun disconnect(reason: String = "已断开") {
        connectedThread?.cancel()
        connectedThread = null

        // The interrupt flag alone does not unblock connect(); closing the pending socket below
        // does.
        connectThread?.interrupt()
        connectThread = null
        try {
            connectingSocket?.close()
        } catch (_: IOException) {
        }
        connectingSocket = null

        _connectionState.value = ConnectionState.Disconnected(reason)
    }

    @SuppressLint("MissingPermission")
    private fun safeName(device: BluetoothDevice): String {
        return try {
            // A missing or blank name falls back to the address.
            device.name?.takeIf { it.isNotBlank() } ?: safeAddress(device)
        } catch (_: SecurityException) {
            "蓝牙设备"
        }
    }

    @SuppressLint("MissingPermission")
    private fun safeAddress(device: BluetoothDevice): String {
        return try {
            device.address
        } catch (_: SecurityException) {
            "--"
        }
    }

    /**
     * Reads lines on its own thread, while its write runs on the callers' threads.
     */
    private inner class ConnectedThread(private val socket: BluetoothSocket) : Thread("bt-spp-reader") {
        private val reader = socket.inputStream.bufferedReader()
        private val output: OutputStream = socket.outputStream

        /**
         * cancel clears this before closing the socket, so the read failure that follows is
         * treated as intended and not reported.
         */
        @Volatile
        private var running = true

        override fun run() {
            try {
                while (running) {
                    // A null line means the remote end closed the stream.
                    val line = reader.readLine() ?: break
                    _incomingLines.tryEmit(line)
                }
                if (running) {
                    _connectionState.value = ConnectionState.Disconnected("连接已关闭")
                }
            } catch (ex: IOException) {
                if (running) {
                    _connectionState.value = ConnectionState.Error("读取失败: ${ex.message}")
                    _connectionState.value = ConnectionState.Disconnected("读取失败")
                }
            }
            // A link that ended on its own releases its socket, and writes no longer reach it.
            if (running) {
                cancel()
                // The identity check keeps a newer link from being cleared if it has replaced this
                // thread.
                synchronized(this@BluetoothManager) { if (connectedThread === this) connectedThread = null }
            }
        }

        fun write(command: String): Boolean {
            return try {
                output.write(command.toByteArray(Charsets.UTF_8))
                output.flush()
                true
            } catch (ex: IOException) {
                // A failed send reports Error but neither closes the link nor clears
                // connectedThread.
                _connectionState.value = ConnectionState.Error("发送失败: ${ex.message}")
                false
            }
        }

        fun cancel() {
            running = false
            try {
                // Closing the socket makes a blocked readLine throw, which ends run.
                socket.close()
            } catch (_: IOException) {
            }
        }
    }
}
