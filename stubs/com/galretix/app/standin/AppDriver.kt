package com.galretix.app.standin

/*
 * STAND-IN support, not part of the app: drives the real app under Robolectric as a user does
 * (MainActivity with Hilt, Room, DataStore and Compose) with the simulated module bonded. The
 * start (AppStart) and the job tests both run through it.
 */

import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.datastore.preferences.core.edit
import com.galretix.app.MainActivity
import com.galretix.app.data.repository.beidouDataStore
import com.galretix.app.viewmodel.MainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

abstract class AppDriver {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    lateinit var module: SimulatedBeidouModule

    val viewModel: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    @Before
    fun installModule() {
        // The settings store outlives one app instance in this JVM: each run starts from none.
        runBlocking { compose.activity.beidouDataStore.edit { it.clear() } }
        val adapter = compose.activity.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
        module = SimulatedBeidouModule(adapter).install()
    }

    @After
    fun stopModule() = module.stop()

    /** Answers the app's permission dialog as a user would. */
    fun answerPermissions(grant: Boolean = true) {
        val activity = compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        compose.runOnUiThread {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    /** Lets the app run (its main looper's clock moves on with real time) until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen:\n${screenText().joinToString("\n")}" }
            Thread.sleep(20)
            // Compose's frame clock and the main looper's clock both move on, so effects'
            // delays and the view model's timers run.
            compose.mainClock.advanceTimeBy(50)
            compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        }
    }

    fun showing(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodes(textIs(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 8_000) =
        waitUntil("\"$text\"", timeoutMs) { showing(text, substring) }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodes(textIs(text, substring), useUnmergedTree = true)[0]

    fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Drags the node showing [text] sideways by [dx] pixels in small steps, letting the app follow each one. */
    fun drag(text: String, dx: Float, substring: Boolean = false) {
        val target = node(text, substring)
        target.performTouchInput { down(center) }
        repeat(8) {
            target.performTouchInput { moveBy(Offset(dx / 8, 0f)) }
            compose.waitForIdle()
        }
        target.performTouchInput { up() }
        compose.waitForIdle()
    }

    /** Waits, with the app running, until the module has received a command matching [match]. */
    fun commandSent(timeoutMs: Long = 8_000, match: (String) -> Boolean): String {
        waitUntil("a command to the module; it received ${module.received}", timeoutMs) { module.received.any(match) }
        return module.received.first(match)
    }

    /** Replaces the text of the field labelled [label]. */
    fun typeInto(label: String, text: String) {
        waitForText(label, substring = true)
        compose.onNode(hasSetTextAction() and textIs(label, substring = true)).apply { runCatching { performScrollTo() } }
            .performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Past the splash, permissions granted, connected to the module through the device list. */
    fun startConnected() {
        answerPermissions()
        click("连接")
        waitForText("已连接 BD-Box")
        commandSent { it == "mode get" }
        waitUntil("the module's mode") { viewModel.uiState.value.messages.any { it.content.startsWith("Current mode") } }
    }

    /** Every text on the screen, dialogs included, top to bottom. */
    fun screenText(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return out
    }
}
