/*
 * Checks downloadSpec against the local TestServer when a download fails. It must throw
 * IOException and leave no target file, no ".part" file, and a stored progress of zero or none.
 * Two specs are covered: one with a checksum set and one with no checksum whose file the server
 * does not have.
 */
package com.calrivik.library.downloadservice

import android.content.Context
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.calrivik.library.util.DataStoreUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var ds: DataStoreUtils
    // Serves "model.bin" only; any other path is 404.
    private val server = TestServer { if (it == "model.bin") "model data".toByteArray() else null }

    @Before
    fun setUp() {
        // A fresh DataStoreUtils per test reads the progress this test's downloads stored.
        ds = DataStoreUtils(context)
    }

    @After
    fun tearDown() {
        server.close()
        // Clearing the shared instance keeps one test's store from reaching the next.
        DataStoreUtils.instance = null
    }

    private fun assertNothingInstalled(spec: DownloadSpec) {
        val target = File(context.filesDir, spec.fileName)
        assertThrows(IOException::class.java) { runBlocking { downloadSpec(context, ds, spec) } }
        assertFalse(target.exists())
        assertFalse(File(target.path + ".part").exists())
        // The progress key is "progress_" plus the spec's file name. A missing entry counts as 0.
        val progress = runBlocking { ds.dataStore.data.first()[doublePreferencesKey("progress_" + spec.fileName)] }
        assertEquals(0.0, progress ?: 0.0, 0.0)
    }

    @Test
    fun shaMismatchInstallsNothing() {
        // A 64-character hex checksum, the length of a SHA-256 digest.
        assertNothingInstalled(DownloadSpec("whisper/model.bin", "model", "model.bin", "00".repeat(32)))
    }

    @Test
    fun httpErrorInstallsNothing() {
        // The server has no "missing.bin" and answers 404, and the null checksum means no digest
        // is compared.
        assertNothingInstalled(DownloadSpec("whisper/missing.bin", "model", "missing.bin", null))
    }
}
