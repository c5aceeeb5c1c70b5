package com.galretix.app.standin

/*
 * THE START, not a test: builds and runs the real app under Robolectric, its host. MainActivity
 * goes through its normal lifecycle with the simulated module bonded; the Bluetooth permissions
 * are granted as a user answering the dialog; past the splash it connects to the module through
 * the app's device list, plays the device lines of the file named by -Dlines=FILE (if any), then
 * prints the screen's text and writes a PNG screenshot. Run it as the README says.
 */

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart : AppDriver() {

    @Test
    fun start() {
        waitForText("通信")
        startConnected()
        System.getProperty("lines")?.takeIf { it.isNotBlank() }?.let { path ->
            val settle = System.currentTimeMillis() + 1_500 + module.playFile(File(path))
            waitUntil("the lines to play") { System.currentTimeMillis() > settle }
        }
        println("==== screen ====")
        screenText().forEach(::println)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
