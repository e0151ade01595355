/*
 * Handles the Stop button by checking that the "pkg" parameter is present and then calling
 * RootInstaller.forceStopApp.
 */
package com.tordatra.medikairos.updater.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.tordatra.medikairos.updater.RootInstaller

class StopAppAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // The value is only checked for presence and is not passed on. forceStopApp takes no
        // argument, so it decides for itself which app to stop.
        parameters[ActionParameters.Key<String>("pkg")] ?: return
        RootInstaller.forceStopApp()
    }
}
