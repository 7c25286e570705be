package com.calrivik.speech.tts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.calrivik.ncnn.Vits
import com.calrivik.speech.util.PiperModel
import com.calrivik.speech.util.PiperVoiceRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TTS engine (PiperTtsService) and its CHECK_TTS_DATA answer, with stand-in voice files. */
@RunWith(RobolectricTestRunner::class)
class TtsEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Writes the files that make a voice count as installed, in [dir] or the registry's folder. */
    private fun install(code: String, dir: File? = null): File {
        val def = PiperVoiceRegistry.byCode(code)!!
        val folder = (dir ?: PiperVoiceRegistry.voiceDir(context, def)).apply { mkdirs() }
        for (name in listOf("model.param", "model.bin", def.dictFile)) File(folder, name).writeText("stand-in")
        File(folder, "config.json").writeText("""{"audio":{"sample_rate":16000}}""")
        return folder
    }

    private class Recorder : SynthesisCallback {
        var sampleRate = 0
        val audio = ByteArrayOutputStream()
        var done = false
        var failed = false
        override fun getMaxBufferSize() = 1000
        override fun start(sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Int {
            sampleRate = sampleRateInHz
            return TextToSpeech.SUCCESS
        }
        override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int): Int {
            assertTrue(length <= maxBufferSize)
            audio.write(buffer, offset, length)
            return TextToSpeech.SUCCESS
        }
        override fun done(): Int { done = true; return TextToSpeech.SUCCESS }
        override fun error() { failed = true }
        override fun error(errorCode: Int) { failed = true }
        override fun hasStarted() = sampleRate != 0
        override fun hasFinished() = done || failed
    }

    private fun synthesize(text: String, lang: String, country: String): Recorder {
        // The framework sets the language through a hidden setter.
        val request = SynthesisRequest(text, Bundle())
        SynthesisRequest::class.java.getDeclaredMethod("setLanguage", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(request, lang, country, "")
        val service = Robolectric.buildService(PiperTtsService::class.java).create().get()
        return Recorder().also { service.onSynthesizeText(request, it) }
    }

    @Test
    fun synthesizesPcmWithAnInstalledVoice() {
        val dir = install("de")
        val rec = synthesize("Guten Tag", "deu", "DEU")
        assertTrue(rec.done)
        assertEquals(16000, rec.sampleRate)
        assertEquals(Vits(dir.path).generate("Guten Tag").size * 2, rec.audio.size())
    }

    @Test
    fun refusesALanguageWithoutVoice() {
        install("de")
        val rec = synthesize("Bonjour", "fra", "FRA")
        assertTrue(rec.failed)
        assertEquals(0, rec.audio.size())
    }

    /** CheckVoiceDataActivity's result code, available and unavailable voices. */
    private fun checkVoiceData(): Triple<Int, List<String>, List<String>> {
        val shadow = shadowOf(Robolectric.buildActivity(CheckVoiceDataActivity::class.java).create().get())
        val data: Intent = shadow.resultIntent
        return Triple(shadow.resultCode, data.getStringArrayListExtra("availableVoices")!!, data.getStringArrayListExtra("unavailableVoices")!!)
    }

    @Test
    fun checkVoiceDataReportsInstalledVoices() {
        install("de")
        assertEquals(Triple(1, listOf("deu-DEU"), listOf("eng-USA", "fra-FRA", "spa-ESP")), checkVoiceData())
    }

    @Test
    fun checkVoiceDataWithoutVoices() {
        assertEquals(Triple(0, emptyList<String>(), listOf("eng-USA", "deu-DEU", "fra-FRA", "spa-ESP")), checkVoiceData())
    }

    @Test
    fun checkVoiceDataMovesTheOlderEnglishVoice() {
        install("en", PiperModel.modelDir(context))
        assertEquals(Triple(1, listOf("eng-USA"), listOf("deu-DEU", "fra-FRA", "spa-ESP")), checkVoiceData())
    }
}
