/*
 * Runs as a foreground service that downloads, verifies and installs the client app's APK when
 * that app is missing or its version differs from the remote one. Each accepted start runs
 * runUpdateFlow on one background thread. The flow fetches the version JSON through
 * NetworkUtils.get, compares it with the installed versionName, and downloads through
 * NetworkUtils.download while publishing percentages to UpdateProgressManager. It then checks the
 * package name and signatures and hands the file to RootInstaller. The shared isDownloading flag
 * turns away new starts while a flow runs.
 */
package com.tordatra.medikairos.updater.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.tordatra.medikairos.updater.BuildConfig
import com.tordatra.medikairos.updater.RootInstaller
import java.io.File
import org.json.JSONObject

class UpdateService : Service() {
    companion object {
        /**
         * Written by the main thread and the worker thread, so it is volatile for visibility. It
         * stays true for the whole flow.
         */
        @Volatile
        var isDownloading = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = createNotification("Medikairos Updater activo")
        // Android 10 and later take a foreground service type. Older releases use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1001, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives while a flow is running is ignored, not queued.
        if (isDownloading) {
            println("UpdateService: Ya hay una actualización en curso...")
            return START_NOT_STICKY
        }
        isDownloading = true

        // Failures are only printed. The finally block always clears the flag, resets progress,
        // removes the notification and stops the service.
        Thread {
            try {
                runUpdateFlow()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isDownloading = false
                // Reset progress when the flow ends
                UpdateProgressManager.reset()
                
                stopForeground(true)
                stopSelf()
            }
        }.start()
        
        return START_NOT_STICKY
    }

    private fun runUpdateFlow() {
        println("Iniciando flujo de actualización...")
        // 1) verificar versión local de la app cliente
        val localDevVersion = try {
            packageManager.getPackageInfo(BuildConfig.MEDIKAIROS_PACKAGE, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // 2) obtener versión remota desde el endpoint (asumimos JSON: { "data": { "version":..., "downloadUrl":... } })
        val remote = try {
            fetchRemoteVersion(BuildConfig.BASE_URL + BuildConfig.PATH_APP_VERSION)
        } catch (e: Exception) {
            e.printStackTrace()
            println("Error obteniendo versión remota")
            return
        }
        println("RemoteVersion: $remote")

        // The -dev suffix is dropped before comparing. For example, installed "2.3.0-dev" against
        // remote "2.3.0" returns early, while "2.2.9-dev" against "2.3.0" continues.
        val localVersion = localDevVersion?.versionName?.replace("-dev", "")
        if (localDevVersion != null && remote.version == localVersion) {
            println("App ya está actualizada: $localVersion")
            return
        }

        println("Actualización requerida. Remota: ${remote.version} | Local: $localVersion")
        // 3) descargar APK
        val apkFile = File(getExternalFilesDir(null), "medikairos-client-dev.apk")
        downloadFile(remote.downloadUrl ?: "", apkFile)
        // Verification must come before installation. On a mismatch it deletes the file and
        // throws.
        verifyApk(apkFile, localDevVersion != null)

        // 4) instalar con root
        println("Instalando APK...")
        val success = RootInstaller.installApk(apkFile.absolutePath)
        // A false result from the installer becomes an exception and lands in the worker thread's
        // catch block like other errors.
        if (!success) throw IllegalStateException("No se pudo instalar el APK")
    }

    private fun fetchRemoteVersion(url: String): RemoteVersionData {
        println("fetchRemoteVersion: $url")
        val body = NetworkUtils.get(url)
        val json = JSONObject(body)
        // getJSONObject and getString throw JSONException when "data", "version" or "downloadUrl"
        // is absent.
        val data = json.getJSONObject("data")
        return RemoteVersionData(
            version = data.getString("version"),
            downloadUrl = data.getString("downloadUrl")
        )
    }

    @Suppress("DEPRECATION")
    private fun verifyApk(apkFile: File, isInstalled: Boolean) {
        // GET_SIGNATURES fills the signatures arrays compared below for both the archive and the
        // installed package.
        val flags = PackageManager.GET_SIGNATURES
        val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
        // Null means the file could not be parsed as an APK. Any other package name means it is
        // not the client app.
        if (archive == null || archive.packageName != BuildConfig.MEDIKAIROS_PACKAGE) {
            apkFile.delete()
            throw IllegalStateException("El APK descargado no corresponde a la app cliente")
        }
        // Signatures are compared only when the client is installed. Sets ignore certificate
        // order, and an empty installed set is rejected.
        if (isInstalled) {
            val installedSigs = packageManager.getPackageInfo(BuildConfig.MEDIKAIROS_PACKAGE, flags)
                .signatures?.toSet().orEmpty()
            val archiveSigs = archive.signatures?.toSet().orEmpty()
            if (installedSigs.isEmpty() || archiveSigs != installedSigs) {
                apkFile.delete()
                throw IllegalStateException("La firma del APK descargado no coincide con la app instalada")
            }
        }
    }

    private fun downloadFile(url: String, outputFile: File) {
        NetworkUtils.download(url, outputFile) { percent, downloaded, total ->
            if (percent >= 0) {
                UpdateProgressManager.updateProgress(percent)
                println("Downloading: ${percent}% ($downloaded / $total bytes)")
            } else {
                println("Downloaded: $downloaded/$total bytes")
            }
        }
        // Ensure we reach 100% even if rounding wasn't perfect
        UpdateProgressManager.updateProgress(100)
    }

    private fun createNotification(text: String): Notification {
        val channelId = "updater_channel"
        // The channel must exist before a notification using channelId is shown on Android 8 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(channelId, "Updater", NotificationManager.IMPORTANCE_LOW)
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(chan)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
                .setContentTitle("Medikairos Updater")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build()
        } else {
            // The builder without a channel parameter serves releases before Android 8.
            Notification.Builder(this)
                .setContentTitle("Medikairos Updater")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build()
        }
    }
}
