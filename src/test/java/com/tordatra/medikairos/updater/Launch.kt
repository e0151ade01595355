package com.tordatra.medikairos.updater

import android.graphics.Bitmap
import android.graphics.Canvas
import com.tordatra.medikairos.updater.update.UpdateProgressManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.UpdateServerStub

/**
 * Starts the app under Robolectric as a device would (`mvn test -Dtest=Launch`), with the update server
 * stand-in serving client 2.0.0: prints what the screen and the widget show, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        println("Screen: ${activity.texts()}")
        holdDevice() // the install step lasts until the device log is read, so the screen shows it
        UpdateServerStub("2.0.0", File("target/stubs/client-2.0.0.apk")).use {
            val service = startUpdateService(shadowOf(app).nextStartedService)
            await { UpdateProgressManager.downloadProgress.value == 100 }
            println("Screen: ${activity.texts()}")
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Device: ${deviceLog()}")
            await { shadowOf(service).isStoppedBySelf }
        }
        println("Screen: ${activity.texts()}")
        println("Widget: ${renderWidget().texts()}")
    }
}
