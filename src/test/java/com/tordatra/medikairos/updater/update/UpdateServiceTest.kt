/*
 * Runs UpdateService from start to end against UpdateServerStub, which serves a version JSON and
 * an APK over HTTPS. Each test then judges from the device log, the downloaded file and
 * UpdateProgressManager whether the client was installed. runToEnd waits until the service stops
 * itself, so later checks see the finished flow.
 */
package com.tordatra.medikairos.updater.update

import android.content.pm.PackageManager
import android.content.pm.Signature
import com.tordatra.medikairos.updater.MainActivity
import com.tordatra.medikairos.updater.await
import com.tordatra.medikairos.updater.clearDeviceLog
import com.tordatra.medikairos.updater.deviceLog
import com.tordatra.medikairos.updater.holdDevice
import com.tordatra.medikairos.updater.installClient
import com.tordatra.medikairos.updater.startUpdateService
import com.tordatra.medikairos.updater.texts
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class UpdateServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val clientApk = File("target/stubs/client-2.0.0.apk")
    /**
     * This is where the service is expected to save the download; whether the file exists shows
     * whether a download was kept.
     */
    private val downloaded get() = File(app.getExternalFilesDir(null), "medikairos-client-dev.apk")

    @Before
    fun emptyDeviceLog() {
        clearDeviceLog()
    }

    private fun runToEnd() = startUpdateService().also { service -> await { shadowOf(service).isStoppedBySelf } }

    private fun update(version: String = "2.0.0", apk: File = clientApk) = UpdateServerStub(version, apk).use { runToEnd() }

    @Test
    fun downloadsAndInstallsTheMissingClientWhileTheScreenShowsProgress() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        holdDevice() // the install step lasts until the device log is read
        UpdateServerStub("2.0.0", clientApk).use {
            val service = startUpdateService(shadowOf(app).nextStartedService)
            // At 100 the download is done and the install command is blocked on the held log, so
            // the screen read here shows the install step.
            await { UpdateProgressManager.downloadProgress.value == 100 }
            val screen = activity.texts()
            // A second start while the flow runs must not stop the service. The flag is read
            // before the log is released, while the flow is still blocked.
            service.onStartCommand(null, 0, 2) // started again while it runs
            val stoppedBySecondStart = shadowOf(service).isStoppedBySelf
            val log = deviceLog() // reading the log lets the install go on
            await { shadowOf(service).isStoppedBySelf }
            assertTrue("Installing MediKairos... Please wait" in screen)
            assertFalse(stoppedBySecondStart)
            assertEquals(listOf("pm install -r ${downloaded.path}"), log)
        }
        // The saved file has the served APK's full length, and progress returns to -1 once the
        // flow ends.
        assertEquals(clientApk.length(), downloaded.length())
        assertEquals(-1, UpdateProgressManager.downloadProgress.value)
    }

    @Test
    fun doesNothingWhenTheInstalledVersionIsTheLatest() {
        // With 2.0.0-dev installed and 2.0.0 offered, the installed client counts as the latest,
        // so nothing is downloaded or installed.
        installClient("2.0.0-dev")
        update()
        assertFalse(downloaded.exists())
        assertEquals(emptyList<String>(), deviceLog())
    }

    @Test
    @Suppress("DEPRECATION")
    fun installsOnlyTheClientSignedAsTheInstalledOne() {
        val apkSignatures = app.packageManager.getPackageArchiveInfo(clientApk.path, PackageManager.GET_SIGNATURES)!!.signatures
        // A client signed with another certificate blocks the update. Signed like the APK, the
        // same version 1.0.0 lets the install go ahead.
        installClient("1.0.0") { signatures = arrayOf(Signature("0102")) }
        update()
        assertFalse(downloaded.exists())
        assertEquals(emptyList<String>(), deviceLog())

        installClient("1.0.0") { signatures = apkSignatures }
        update()
        assertEquals(listOf("pm install -r ${downloaded.path}"), deviceLog())
    }

    @Test
    fun rejectsAnApkOfAnotherPackage() {
        // This APK's package differs from the client's, so nothing is kept or installed.
        update(apk = File("target/stubs/other-package.apk"))
        assertFalse(downloaded.exists())
        assertEquals(emptyList<String>(), deviceLog())
    }

    @Test
    fun endsWithoutAServer() {
        // With no server listening, the flow ends with no install and progress at -1.
        runToEnd()
        assertEquals(-1, UpdateProgressManager.downloadProgress.value)
        assertEquals(emptyList<String>(), deviceLog())
    }
}
