/*
 * Shares download progress as observable state: the update service pushes percentages during a
 * download and resets it to idle when its flow ends.
 */
package com.tordatra.medikairos.updater.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateProgressManager {
    // -1 = idle/unknown, 0..100 = progress
    private val _downloadProgress = MutableStateFlow(-1)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    fun updateProgress(progress: Int) {
        _downloadProgress.value = progress
    }

    fun reset() {
        _downloadProgress.value = -1
    }
}
