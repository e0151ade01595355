package com.tordatra.medikairos.updater

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.glance.appwidget.compose
import com.tordatra.medikairos.updater.update.UpdateService
import com.tordatra.medikairos.updater.widget.MediKairosWidget
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Lets the main looper draw the next frames. A paused choreographer keeps an endless animation from running on forever. */
fun idleFrames() {
    ShadowChoreographer.setPaused(true)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** The Compose nodes that the activity's screen shows once its next frames are drawn. */
fun Activity.nodes(): List<SemanticsNode> {
    idleFrames()
    val content = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    return (content.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}

fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

fun Activity.texts() = nodes().flatMap { it.texts() }

fun Activity.click(text: String) {
    nodes().single { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
}

/** The texts of a view tree, such as a rendered widget. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Starts UpdateService as Robolectric starts services; its update flow runs on its own thread. */
fun startUpdateService(intent: Intent = Intent(RuntimeEnvironment.getApplication(), UpdateService::class.java)): UpdateService =
    Robolectric.buildService(UpdateService::class.java, intent).create().startCommand(0, 1).get()

/** The widget as the home screen would show it. */
fun renderWidget(): View = RuntimeEnvironment.getApplication().let { app ->
    runBlocking { MediKairosWidget().compose(app) }.apply(app, FrameLayout(app))
}

/** Waits, at most 30 seconds, for what another thread does. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        assertTrue(System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Installs the client in Robolectric's package manager. */
fun installClient(versionName: String = "1.4.2", configure: PackageInfo.() -> Unit = {}) =
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = BuildConfig.MEDIKAIROS_PACKAGE
        this.versionName = versionName
        @Suppress("DEPRECATION")
        versionCode = 42
        configure()
    })

private val log = File("target/device.log")

/** Empties the device stand-in's log, even one that a failed run left held. */
fun clearDeviceLog() = log.delete()

/** Makes the device stand-in's log a FIFO: its next command then waits until [deviceLog] reads it. */
fun holdDevice() {
    clearDeviceLog()
    ProcessBuilder("mkfifo", log.path).start().waitFor()
}

/** What reached the device stand-in (stubs/bin), emptied by each call; a held command is waited for 30 seconds. */
fun deviceLog(): List<String> =
    if (log.exists()) CompletableFuture.supplyAsync { log.readLines() }.get(30, TimeUnit.SECONDS).also { log.delete() } else emptyList()
