package com.tordatra.medikairos.updater.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object NetworkUtils {

    /**
     * Perform a GET request and return body as String (UTF-8)
     * @param urlString full URL
     * @return response body as String
     * @throws IOException on network errors / non-2xx responses
     */
    @Throws(IOException::class)
    fun get(urlString: String): String {
        val url = URL(urlString)
        val conn: HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * Download a file from the given URL and write it to outputFile.
     * @param urlString full URL of the file
     * @param outputFile destination file (will be overwritten)
     * @param onProgress callback invoked with (percent, downloadedBytes, totalBytes)
     * @throws IOException on network errors / non-2xx responses
     */
    @Throws(IOException::class)
    fun download(urlString: String, outputFile: File, onProgress: (Int, Long, Long) -> Unit) {
        val url = URL(urlString)
        val conn: HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
        }
        val contentLength = conn.contentLengthLong
        var downloaded = 0L
        var lastPct = -1
        // Use try-with-resources style with close()
        conn.inputStream.use { inp ->
            FileOutputStream(outputFile).use { out ->
                val buffer = ByteArray(64 * 1024)
                var read: Int
                while (inp.read(buffer).also { read = it } != -1) {
                    out.write(buffer, 0, read)
                    downloaded += read
                    if (contentLength > 0) {
                        val pct = ((downloaded * 100L) / contentLength).toInt()
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct, downloaded, contentLength)
                        }
                    } else {
                        // unknown size
                        onProgress(-1, downloaded, contentLength)
                    }
                }
                out.flush()
            }
        }
    }
}
