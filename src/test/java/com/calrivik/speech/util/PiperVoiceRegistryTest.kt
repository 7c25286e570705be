package com.calrivik.speech.util

import android.content.Context
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.calrivik.library.downloadservice.TestServer
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.speech.tts.CheckVoiceDataActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PiperVoiceRegistryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val en = PiperVoiceRegistry.byCode("en")!!
    private lateinit var ds: DataStoreUtils
    /** Served as the "en" voice archive. */
    private var archive = ByteArray(0)
    private val server = TestServer { if (it == "piper/voices/" + en.remoteArchive) archive else null }

    @Before
    fun setUp() {
        ds = DataStoreUtils(context)
    }

    @After
    fun tearDown() {
        server.close()
        DataStoreUtils.instance = null
    }

    private fun zip(vararg names: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            for (name in names) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun downloadInstallsVoice() {
        archive = zip("config.json", "model.param", "model.bin", en.dictFile)
        runBlocking { PiperVoiceRegistry.download(context, ds, listOf("en")) }
        assertTrue(File(PiperVoiceRegistry.voiceDir(context, en), "model.bin").isFile)
        assertFalse(PiperVoiceRegistry.archiveFile(context, en).exists())
        assertTrue(PiperVoiceRegistry.isExtracted(context, en))
        assertEquals(listOf(en), PiperVoiceRegistry.installedDefs(context))
        val progress = runBlocking { ds.dataStore.data.first()[doublePreferencesKey("progress_piper/voices/" + en.remoteArchive)] }
        assertEquals(1.0, progress!!, 0.0)
        val activity = Robolectric.buildActivity(CheckVoiceDataActivity::class.java).create().get()
        assertEquals(1, shadowOf(activity).resultCode)
        assertEquals(listOf("eng-USA"), shadowOf(activity).resultIntent.getStringArrayListExtra("availableVoices"))
    }

    @Test
    fun migrateMovesOlderEnglishVoice() {
        val legacy = PiperModel.modelDir(context)
        legacy.mkdirs()
        listOf("config.json", "model.param", "model.bin", en.dictFile).forEach { File(legacy, it).writeText(it) }
        assertTrue(PiperModel.isExtracted(context))
        PiperVoiceRegistry.migrateLegacyIfNeeded(context)
        assertFalse(legacy.exists())
        assertTrue(PiperVoiceRegistry.isExtracted(context, en))
    }
}
