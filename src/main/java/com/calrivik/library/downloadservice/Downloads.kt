package com.calrivik.library.downloadservice

import android.content.Context
import com.calrivik.library.util.DataStoreUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The real download host is not known; this name resolves nowhere. */
private const val DEFAULT_BASE_URL = "https://downloads.invalid/"

/** Progress is stored again after this much more of the file, or after this many ms. */
private const val PROGRESS_STEP = 0.01
private const val PROGRESS_INTERVAL_MS = 250L

/**
 * Base address that relative spec urls resolve against: the system property
 * calrivik.download.base when set, always ending with "/".
 */
fun downloadBaseUrl(): String {
    val base = System.getProperty("calrivik.download.base") ?: DEFAULT_BASE_URL
    return if (base.endsWith("/")) base else "$base/"
}

/**
 * Downloads [spec] into filesDir/fileName and returns that file. On failure nothing is installed:
 * the part file is deleted, the stored progress goes back to 0 and the IOException is rethrown.
 */
suspend fun downloadSpec(context: Context, ds: DataStoreUtils, spec: DownloadSpec): File = withContext(Dispatchers.IO) {
    val target = File(context.filesDir, spec.fileName)
    target.parentFile?.mkdirs()
    val part = File(target.path + ".part")
    try {
        streamToPart(ds, spec, part)
        finalizeDownload(ds, spec, part, target)
    } catch (e: IOException) {
        ds.setDouble("progress_" + spec.fileName, 0.0)
        throw e
    } finally {
        // After a successful move there is no part file left to delete.
        part.delete()
    }
    target
}

/**
 * Copies the response body of spec.url into [part], storing the fraction done under
 * "progress_" + fileName (at most every 1% or 250 ms, and 1.0 at the end).
 */
suspend fun streamToPart(ds: DataStoreUtils, spec: DownloadSpec, part: File) = withContext(Dispatchers.IO) {
    val connection = URL(URL(downloadBaseUrl()), spec.url).openConnection() as HttpURLConnection
    try {
        val code = connection.responseCode
        if (code !in 200..299) {
            throw IOException("Download of ${spec.fileName} failed: HTTP $code from ${connection.url}")
        }
        val key = "progress_" + spec.fileName
        // -1 when the server sends no length; then only the final 1.0 is stored.
        val total = connection.contentLengthLong
        ds.setDouble(key, 0.0)
        connection.inputStream.use { input ->
            FileOutputStream(part).use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                var storedFraction = 0.0
                var storedAt = System.currentTimeMillis()
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    copied += n
                    if (total > 0) {
                        val fraction = minOf(copied.toDouble() / total, 1.0)
                        val now = System.currentTimeMillis()
                        if (fraction - storedFraction >= PROGRESS_STEP || now - storedAt >= PROGRESS_INTERVAL_MS) {
                            ds.setDouble(key, fraction)
                            storedFraction = fraction
                            storedAt = now
                        }
                    }
                }
            }
        }
        ds.setDouble(key, 1.0)
    } finally {
        connection.disconnect()
    }
}

/**
 * Checks the SHA-256 of [part] when spec.sha256 is given, then moves it to [target] and stores
 * the completion time under "completed_" + fileName. A mismatch deletes the part file, resets the
 * stored progress to 0 and throws.
 */
suspend fun finalizeDownload(ds: DataStoreUtils, spec: DownloadSpec, part: File, target: File) = withContext(Dispatchers.IO) {
    val expected = spec.sha256
    if (expected != null) {
        val digest = MessageDigest.getInstance("SHA-256")
        part.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(expected, ignoreCase = true)) {
            part.delete()
            ds.setDouble("progress_" + spec.fileName, 0.0)
            throw IOException("SHA-256 mismatch for ${spec.fileName}: expected $expected, got $actual")
        }
    }
    Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    ds.setLong("completed_" + spec.fileName)
}

/** Downloads each item whose file is not yet in filesDir, one after another. */
suspend fun downloadItems(context: Context, ds: DataStoreUtils, items: List<ModelDownloadItem>) {
    for (item in items) {
        if (File(context.filesDir, item.fileName).exists()) continue
        downloadSpec(context, ds, DownloadSpec(item.fileName, item.description, item.url, item.sha256))
    }
}
