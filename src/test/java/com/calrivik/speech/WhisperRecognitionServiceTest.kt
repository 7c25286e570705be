/*
 * Drives a real WhisperRecognitionService. listen builds the service, wraps a proxy
 * IRecognitionListener in a Callback made by reflection, starts a recognition for "en-US", and
 * polls until the service answers. The proxy records each on* call with its first argument. One
 * test copies the test models into files/whisper, grants the microphone and feeds a second of tone
 * through ShadowAudioRecord, then expects the full sequence of calls ending in "hello world". The
 * other grants nothing and expects only an insufficient-permissions error.
 */
package com.calrivik.speech

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The recognizer driven as the system does, through a Callback around a fake IRecognitionListener. */
@RunWith(RobolectricTestRunner::class)
class WhisperRecognitionServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shared by every listen call in one test instance. Each test calls listen only once, so it
     * holds just that recognition's calls.
     */
    private val heard = mutableListOf<Pair<String, Any?>>()

    /** Starts a recognition and returns the listener calls, in order, once it answered. */
    private fun listen(): List<Pair<String, Any?>> {
        val service = Robolectric.buildService(WhisperRecognitionService::class.java).create().get()
        val listenerType = Class.forName("android.speech.IRecognitionListener")
        val listener = Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { _, method, args ->
            if (method.name.startsWith("on")) heard += method.name to args?.firstOrNull()
            null
        }
        val make = RecognitionService.Callback::class.java.declaredConstructors
            .first { it.parameterCount == 3 && it.parameterTypes[1] == listenerType }.apply { isAccessible = true }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        service.onStartListening(intent, make.newInstance(service, listener, null) as RecognitionService.Callback)
        val deadline = System.currentTimeMillis() + 60_000
        // Stops at the first result or error, or after 60 s. In the timeout case the calls so far
        // are returned and the caller's assertion fails.
        while (heard.none { it.first == "onResults" || it.first == "onError" } && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs callbacks posted to it, and the short sleep gives other
            // threads time to work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return heard
    }

    @Test
    fun answersTheTranscriptOfTheRecordedAudio() {
        File(System.getProperty("whisper.test.models")!!).copyRecursively(File(app.filesDir, "whisper"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // One second of a 440 Hz tone, then the end of the recording.
        val audio = ShortArray(16000) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }
        var read = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // read tracks how many samples were delivered. Once all 16 000 are out, n is 0 and
                // the read returns 0.
                val n = min(sizeInShorts, audio.size - read)
                audio.copyInto(audioData, offsetInShorts, read, read + n)
                read += n
                return n
            }
        })
        val calls = listen()
        assertEquals(listOf("onReadyForSpeech", "onBeginningOfSpeech", "onEndOfSpeech", "onResults"), calls.map { it.first })
        // The test models say "hello world" when told English (en of en-US).
        assertEquals(listOf("hello world"), (calls.last().second as Bundle).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))
    }

    @Test
    fun refusesWithoutMicrophonePermission() {
        // Neither a permission grant nor model files come first, so the only call expected is the
        // error with its code.
        assertEquals(listOf("onError" to SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS), listen())
    }
}
