package com.tordatra.medikairos.updater.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Glance app widget whose cells are laid out with WidgetCell.
 */
class MediKairosWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
    }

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
