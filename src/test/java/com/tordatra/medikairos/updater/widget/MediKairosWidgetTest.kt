/*
 * Renders MediKairosWidget into views and clicks its buttons through their PendingIntents. The
 * tests check the version texts, that Start launches the client's launcher activity and that Stop
 * sends a force-stop to the root shell. They also call the actions directly.
 */
package com.tordatra.medikairos.updater.widget

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import com.tordatra.medikairos.updater.await
import com.tordatra.medikairos.updater.clearDeviceLog
import com.tordatra.medikairos.updater.deviceLog
import com.tordatra.medikairos.updater.installClient
import com.tordatra.medikairos.updater.renderWidget
import com.tordatra.medikairos.updater.texts
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediKairosWidgetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is a bare GlanceId for calling the actions without a rendered widget.
     */
    private val glanceId = object : GlanceId {}

    /** Clicks the rendered button: its PendingIntent goes to Glance's receiver, which runs the action. */
    private fun click(text: String) {
        ArrayList<View>().also { renderWidget().findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // Idling the main looper delivers the broadcast to Glance's receiver. The tests still
        // await the action's effect afterwards.
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun showsTheClientsVersionOrNotInstall() {
        // Without the client every version field reads Not Install, and the two button texts
        // follow.
        assertEquals(listOf("Version Name:", "Not Install", "Version Code:", "Not Install", "Start", "Stop"), renderWidget().texts())
        installClient()
        assertEquals(listOf("Version Name:", "1.4.2", "Version Code:", "42"), renderWidget().texts().take(4))
    }

    @Test
    fun startLaunchesTheClient() {
        // The client's activity needs a MAIN/LAUNCHER filter so that Start has something to
        // launch.
        val launcher = ComponentName("com.tordatra.medikairos", "com.tordatra.medikairos.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        click("Start")
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)

        runBlocking {
            StartAppAction().onAction(app, glanceId, actionParametersOf())
            // Without a pkg parameter, or with one naming an absent package, no activity is
            // started.
            StartAppAction().onAction(app, glanceId, actionParametersOf(ActionParameters.Key<String>("pkg") to "com.example.absent"))
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun stopForceStopsTheClient() {
        clearDeviceLog()
        click("Stop")
        // The force-stop runs on another thread, so the test waits for the log file to appear
        // before reading it.
        await { File("target/device.log").exists() }
        assertEquals(listOf("am force-stop com.tordatra.medikairos"), deviceLog())

        runBlocking { StopAppAction().onAction(app, glanceId, actionParametersOf()) }
        // Called directly with no parameters, the action sends nothing to the root shell.
        assertEquals(emptyList<String>(), deviceLog())
    }
}
