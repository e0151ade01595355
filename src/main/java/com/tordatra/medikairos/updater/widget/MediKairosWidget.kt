/*
 * Renders a home-screen widget showing the version name and version code of the package named by
 * BuildConfig.MEDIKAIROS_PACKAGE, with Start and Stop buttons below. provideGlance looks up the
 * package info once, before provideContent, so the composed layout only reads the captured result.
 * The layout is a column of two label/value rows followed by a button row. Each button carries the
 * package name under the "pkg" key to its callback action, which runs when the button is tapped.
 */
package com.tordatra.medikairos.updater.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.tordatra.medikairos.updater.BuildConfig

class MediKairosWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Null when the client is absent; both version rows then show "Not Install".
        val packageInfo = try {
            // Flags 0 asks for no optional fields. An uninstalled package throws, and the catch
            // below turns that into null.
            context.packageManager.getPackageInfo(BuildConfig.MEDIKAIROS_PACKAGE, 0)
        } catch (e: Exception) {
            null
        }
        // The "pkg" key must match the key read in StartAppAction and StopAppAction, or both
        // return without doing anything.
        val pkg = actionParametersOf(ActionParameters.Key<String>("pkg") to BuildConfig.MEDIKAIROS_PACKAGE)
        provideContent {
            Column(
                modifier = GlanceModifier.fillMaxSize().background(Color.White).padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row {
                    WidgetCell("Version Name:", 110.dp)
                    // isHeader only switches the value text to bold.
                    WidgetCell(packageInfo?.versionName ?: "Not Install", 110.dp, isHeader = true)
                }
                Row {
                    WidgetCell("Version Code:", 110.dp)
                    WidgetCell(packageInfo?.versionCode?.toString() ?: "Not Install", 110.dp, isHeader = true)
                }
                Row {
                    // Glance creates the StartAppAction instance and passes these parameters to it
                    // when the button is tapped.
                    Button("Start", onClick = actionRunCallback<StartAppAction>(pkg))
                    Button("Stop", onClick = actionRunCallback<StopAppAction>(pkg))
                }
            }
        }
    }

    /**
     * Each cell is a fixed-width box that centres its text, so a two-cell row is 220dp wide
     * whatever the text length.
     */
    @Composable
    fun WidgetCell(text: String, width: Dp, isHeader: Boolean = false) {


        Box(
            modifier = GlanceModifier
                .width(width)
                ,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                style = TextStyle(fontSize = 12.sp, fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal)
            )
        }
    }
}
