/*
 * Wraps Compose content in Material 3's default theme, passing no colours, shapes or typography.
 */
package com.tordatra.medikairos.updater.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MediKairosUpdaterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
