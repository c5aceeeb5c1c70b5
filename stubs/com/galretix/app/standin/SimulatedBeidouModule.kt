package com.galretix.app.standin

/*
 * STAND-IN, not part of the app: a simulated BeiDou short-message module, the device the app
 * drives over Bluetooth SPP. It runs on Robolectric's shadow Bluetooth as a bonded device whose
 * RFCOMM socket it serves from its own threads, keeps its own state (cards, mode, readiness,
 * report setting, fences, battery) and answers each command line with the lines the app decodes.
 * Lines given to play() or playFile() are sent as if they came over the air.
 */

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.File
import java.io.IOException
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class SimulatedBeidouModule(
    private val adapter: BluetoothAdapter,
    val address: String = "00:11:22:33:44:55",
    val name: String = "BD-Box",
    /** Delay before "RD TXR output enabled" follows a switch to RD; past 3 s the app's handshake times out. */
    var rdReadyDelayMs: Long = 300,
) {
    private val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    private val writer = Executors.newSingleThreadScheduledExecutor { Thread(it, "module-writer") }
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var running = false

    /** Every command line the app wrote, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()

    var selfCard = "0000001"
    var targetCard = "0000002"
    var mode = "RD"
    var rdReady = false
    var report = "off"
    var batteryMv = 3900
    val fences = linkedMapOf<Long, String>()

    /** Bonds the device on the shadow adapter, turns Bluetooth on and starts serving. */
    fun install(): SimulatedBeidouModule {
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        running = true
        Thread(::serve, "module-reader").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        running = false
        writer.shutdownNow()
    }

    /** Sends one line to the app as the module would, once the link is up. */
    fun play(line: String, delayMs: Long = 0) {
        writer.schedule({ send(line) }, delayMs, TimeUnit.MILLISECONDS)
    }

    /** Sends each non-blank line of a file; a line "sleep <ms>" pauses instead. Returns the milliseconds it takes. */
    fun playFile(file: File): Long {
        var at = 0L
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            if (line.startsWith("sleep ")) at += line.removePrefix("sleep ").trim().toLong() else play(line, at)
        }
        return at
    }

    private fun serve() {
        // The shadow hands one RFCOMM socket per device; it can be taken once the app holds
        // BLUETOOTH_CONNECT.
        while (running && socket == null) {
            socket = try { device.createRfcommSocketToServiceRecord(SPP) } catch (_: SecurityException) { null }
            if (socket == null) Thread.sleep(20)
        }
        val sink = shadowOf(socket ?: return).outputStreamSink.bufferedReader(Charsets.UTF_8)
        while (running) {
            // A pipe reports "broken" while its last writer thread is gone; the next write mends it.
            val line = try { sink.readLine() } catch (_: IOException) { Thread.sleep(20); continue } ?: break
            if (line.isBlank()) continue
            received += line.trim()
            handle(line.trim())
        }
    }

    private fun send(line: String) {
        val current = socket ?: return
        if (!current.isConnected) return
        try {
            val feeder = shadowOf(current).inputStreamFeeder
            feeder.write("$line\r\n".toByteArray(Charsets.UTF_8))
            feeder.flush()
        } catch (_: IOException) {
            // The app's reader is gone: the line is lost, as over a dropped link.
        }
    }

    private fun reply(vararg lines: String) = lines.forEach { play(it) }

    private fun handle(command: String) {
        val words = command.split(' ').filter { it.isNotEmpty() }
        val arg = words.getOrNull(1).orEmpty()
        when {
            command.startsWith("\$CCTXA") -> handleSend(command)
            command == "mode get" -> reply("Current mode: $mode", *(if (mode == "RD" && rdReady) arrayOf("RD TXR output enabled") else emptyArray()))
            command == "rd mode" -> {
                reply(if (mode == "RD") "Already in RD mode" else "Switched to RD mode")
                mode = "RD"
                rdReady = true
                play("RD TXR output enabled", rdReadyDelayMs)
            }
            command == "rn mode" -> {
                reply(if (mode == "RN") "Already in RN mode" else "Switched to RN mode")
                mode = "RN"
                rdReady = false
            }
            command == "get self" -> reply("Self card: $selfCard")
            command == "get target" -> reply("Target card: $targetCard")
            words.size == 2 && words[0] == "self" -> reply(
                if (isCard(arg)) "Self card set: $arg".also { selfCard = arg } else "Invalid self card: $arg")
            words.size == 2 && words[0] == "target" -> reply(
                if (isCard(arg)) "Target card set: $arg".also { targetCard = arg } else "Invalid target card: $arg")
            command == "cardword" -> reply(frame("BDICI,$selfCard,0,0"))
            command == "battery" -> reply("Battery: $batteryMv mV, ${batteryPercent()}%")
            words.firstOrNull() == "report" -> handleReport(words.drop(1))
            command.startsWith("set_fence:") -> {
                val parts = command.removePrefix("set_fence:").split(',')
                val id = parts.getOrNull(1)?.toLongOrNull()
                if (id != null && parts[0] in setOf("c", "p")) fences[id] = parts.drop(2).joinToString(",").let { "${parts[0].uppercase()},$id,$it" }
                reply(*fenceLines())
            }
            command.startsWith("del_fence:") -> {
                command.removePrefix("del_fence:").trim().toLongOrNull()?.let { fences.remove(it) }
                reply(*fenceLines())
            }
            command == "list_fence" -> reply(*fenceLines())
            else -> reply("Unknown command: $command")
        }
    }

    private fun handleReport(args: List<String>) {
        val value = args.getOrNull(1)?.toIntOrNull()
        when {
            args == listOf("get") -> reply("report $report")
            args == listOf("off") -> { report = "off"; reply("report off") }
            args.firstOrNull() == "sec" && value != null && value >= 60 -> { report = "sec $value"; reply("report sec $value") }
            args.firstOrNull() == "dist" && value != null && value >= 500 -> { report = "dist $value"; reply("report dist $value") }
            else -> reply("invalid report ${args.joinToString(" ")}")
        }
    }

    /** Receipt for a `$CCTXA` frame: Y when its checksum and 1..24-byte payload hold, N with a code otherwise. */
    private fun handleSend(command: String) {
        val body = command.removePrefix("$").substringBefore('*')
        val checksumOk = command.substringAfter('*', "").take(2).equals(checksum(body), ignoreCase = true)
        val hex = body.split(',').getOrNull(4).orEmpty()
        val bytes = if (hex.length % 2 == 0 && hex.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) hex.length / 2 else -1
        val code = when {
            !checksumOk -> 2
            bytes !in 1..24 -> 3
            else -> 0
        }
        val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"))
        reply(frame("BDFKI,$time,TXA,${if (code == 0) "Y" else "N"},$code,0"))
        if (code == 0 && hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray().toString(Charsets.UTF_8).equals("SOS", true)) {
            reply("SOS sent")
        }
    }

    private fun fenceLines(): Array<String> = fences.values.map { "FENCE_CFG:$it" }.toTypedArray()

    private fun batteryPercent(): Int = ((batteryMv - 3300) * 100 / (4200 - 3300)).coerceIn(0, 100)

    private fun isCard(value: String) = value.length in 4..12 && value.all { it.isDigit() }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun checksum(body: String): String = "%02X".format(Locale.US, body.fold(0) { acc, c -> acc xor c.code })

        /** A `$` sentence with its XOR checksum. */
        fun frame(body: String): String = "\$$body*${checksum(body)}"
    }
}
