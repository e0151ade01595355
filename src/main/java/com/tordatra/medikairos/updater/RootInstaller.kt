package com.tordatra.medikairos.updater

/**
 * Runs package commands for the client app through the device's root shell (`su -c`).
 * Each answers whether its command exited with 0.
 */
object RootInstaller {
    private const val PACKAGE = BuildConfig.MEDIKAIROS_PACKAGE

    fun installApk(path: String): Boolean = runAsRoot("pm install -r \"$path\"")

    fun uninstallApp(): Boolean = runAsRoot("pm uninstall $PACKAGE")

    fun forceStopApp(): Boolean = runAsRoot("am force-stop $PACKAGE")

    fun startApp(): Boolean = runAsRoot("monkey -p $PACKAGE -c android.intent.category.LAUNCHER 1")

    private fun runAsRoot(command: String): Boolean = try {
        ProcessBuilder("su", "-c", command).inheritIO().start().waitFor() == 0
    } catch (e: Exception) {
        // No root shell on this device.
        e.printStackTrace()
        false
    }
}
