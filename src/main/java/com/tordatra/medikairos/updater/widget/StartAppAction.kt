/*
 * Opens the package named in the "pkg" parameter when the widget's Start button is tapped.
 */
package com.tordatra.medikairos.updater.widget

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class StartAppAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Returns without acting if the parameter is absent.
        val pkg = parameters[ActionParameters.Key<String>("pkg")] ?: return
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
        // The context here is not an Activity, so the launch needs its own task.
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The intent is null when the package is missing or has no launcher entry, and then
        // nothing opens.
        if (intent != null) context.startActivity(intent)
    }
}
