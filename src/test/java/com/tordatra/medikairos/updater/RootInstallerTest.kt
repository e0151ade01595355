/*
 * Checks that installApk reports the su command's exit status: the same command succeeds while the
 * APK file exists and fails once it is deleted, and both runs reach the device log.
 */
package com.tordatra.medikairos.updater

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RootInstallerTest {
    @Test
    fun installAnswersWhetherTheCommandSucceeded() {
        clearDeviceLog()
        val apk = File.createTempFile("client", ".apk")
        assertTrue(RootInstaller.installApk(apk.path))
        apk.delete()
        assertFalse(RootInstaller.installApk(apk.path))
        assertEquals(listOf("pm install -r ${apk.path}", "pm install -r ${apk.path}"), deviceLog())
    }
}
