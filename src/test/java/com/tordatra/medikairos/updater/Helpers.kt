package com.tordatra.medikairos.updater

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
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

/** Makes the device stand-in's log a FIFO: its next command then waits until [deviceLog] reads it. */
fun holdDevice() {
    log.delete()
    ProcessBuilder("mkfifo", log.path).start().waitFor()
}

/** What reached the device stand-in (stubs/bin), emptied by each call; a held command is waited for 30 seconds. */
fun deviceLog(): List<String> =
    if (log.exists()) CompletableFuture.supplyAsync { log.readLines() }.get(30, TimeUnit.SECONDS).also { log.delete() } else emptyList()
