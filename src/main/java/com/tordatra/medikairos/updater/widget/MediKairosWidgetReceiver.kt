/*
 * Hooks the widget into the system's app-widget broadcasts by handing them to one MediKairosWidget
 * instance.
 */
package com.tordatra.medikairos.updater.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MediKairosWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MediKairosWidget()
}
