/*
 * Drives MainActivity under Robolectric and reads its Compose semantics through the Helpers
 * functions: the tests check the texts shown, the service started, the reaction to progress and
 * the commands the buttons send to the root shell. UpdateProgressManager is a shared singleton, so
 * resetProgress resets it after every test; otherwise a value such as 100 would carry into the
 * next test.
 */
package com.tordatra.medikairos.updater

import androidx.compose.ui.semantics.SemanticsProperties
import com.tordatra.medikairos.updater.update.UpdateProgressManager
import com.tordatra.medikairos.updater.update.UpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun resetProgress() = UpdateProgressManager.reset()

    @Test
    fun opensWithTitleVersionLogoAndTheClientAbsent() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // These are the first eight texts in screen order: the title and app version, the
        // environment, then the client's version fields, which read Not Install while the package
        // manager holds no client.
        assertEquals(
            listOf("MediKairos Manager", "Versión 1.0.0", "Environment", "prod", "Version Name:", "Not Install", "Version Code:", "Not Install"),
            activity.texts().take(8)
        )
        // The logo has no text, so it is found by its content description.
        assertTrue(activity.nodes().any { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } == listOf("MediKairos Logo") })
        assertNotNull(activity.getDrawable(R.drawable.ic_circle_medikairos))
    }

    @Test
    fun showsTheInstalledClientsVersion() {
        installClient()
        val texts = Robolectric.setupActivity(MainActivity::class.java).texts()
        assertEquals(listOf("Version Name:", "1.4.2", "Version Code:", "42"), texts.subList(4, 8))
    }

    @Test
    fun eachStartStartsTheUpdateServiceAndClearsAFinishedInstall() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(UpdateService::class.java.name, app.nextStartedService.component!!.className)

        // 100 marks a finished download with the install under way. A restart with the client
        // still absent keeps that value, while a restart after installClient brings it back to -1.
        UpdateProgressManager.updateProgress(100)
        idleFrames()
        controller.pause().stop().restart()
        assertEquals(100, UpdateProgressManager.downloadProgress.value) // client still absent
        // Every restart starts the update service again, not only the first launch.
        assertNotNull(app.nextStartedService)

        installClient()
        controller.pause().stop().restart()
        idleFrames()
        assertEquals(-1, UpdateProgressManager.downloadProgress.value)
    }

    @Test
    fun showsDownloadAndInstallProgress() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        UpdateProgressManager.updateProgress(45)
        assertTrue("Downloading MediKairos: 45%" in activity.texts())
        UpdateProgressManager.updateProgress(100)
        assertTrue("Installing MediKairos... Please wait" in activity.texts())
        UpdateProgressManager.reset()
        assertFalse(activity.texts().any { it.startsWith("Downloading") || it.startsWith("Installing") })
    }

    @Test
    fun buttonsReachTheRootShell() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The log file may still hold commands from earlier tests. deviceLog returns its lines and
        // deletes it.
        clearDeviceLog()
        activity.click("Uninstall")
        activity.click("Stop")
        activity.click("Start")
        // Each click runs its command through RootInstaller's su -c, so the log lists the commands
        // in click order, each with the client's package.
        assertEquals(
            listOf(
                "pm uninstall com.tordatra.medikairos",
                "am force-stop com.tordatra.medikairos",
                "monkey -p com.tordatra.medikairos -c android.intent.category.LAUNCHER 1"
            ),
            deviceLog()
        )
    }
}
