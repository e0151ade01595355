/*
 * Holds the version string and download link read from the remote endpoint.
 */
package com.tordatra.medikairos.updater.update

data class RemoteVersionData(val version: String?, val downloadUrl: String?)
