package com.calrivik.speech

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.calrivik.speech.util.WhisperEngine
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * The app's speech recognizer: records up to [MAX_SECONDS] of 16 kHz mono audio until told to
 * stop, then answers with the Whisper transcript. Listener calls are posted to the main thread.
 */
class WhisperRecognitionService : RecognitionService() {
    private val engine by lazy { WhisperEngine(this) }
    private val main = Handler(Looper.getMainLooper())

    /** The latest recognition; RecognitionService runs one at a time. */
    private var session: Session? = null

    private class Session(val listener: Callback) {
        @Volatile var stop = false
        @Volatile var cancelled = false
    }

    public override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        val started = Session(listener)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            send(started) { error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) }
            return
        }
        // Whisper takes the primary subtag ("en" of "en-US"); null lets it detect the language.
        val language = recognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)
            ?.split('-', '_')?.first()?.ifEmpty { null }
        session = started
        thread(name = "WhisperRecognition") { listen(started, language) }
    }

    public override fun onStopListening(listener: Callback) {
        session?.stop = true
    }

    public override fun onCancel(listener: Callback) {
        session?.apply { cancelled = true; stop = true }
    }

    private fun listen(session: Session, language: String?) {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, max(minBuffer, SAMPLE_RATE),
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            send(session) { error(SpeechRecognizer.ERROR_AUDIO) }
            return
        }
        val pcm = ShortArray(SAMPLE_RATE * MAX_SECONDS)
        var length = 0
        record.startRecording()
        send(session) {
            readyForSpeech(Bundle())
            beginningOfSpeech()
        }
        // Reads a tenth of a second at a time, so a stop takes effect quickly.
        while (!session.stop && length < pcm.size) {
            val read = record.read(pcm, length, min(SAMPLE_RATE / 10, pcm.size - length))
            if (read <= 0) break
            length += read
        }
        record.stop()
        record.release()
        if (session.cancelled) return
        send(session) { endOfSpeech() }
        val text = engine.transcribe(pcm.copyOf(length), language)?.trim()
        send(session) {
            when {
                // No model, or transcription failed.
                text == null -> error(SpeechRecognizer.ERROR_CLIENT)
                text.isEmpty() -> error(SpeechRecognizer.ERROR_NO_MATCH)
                else -> results(Bundle().apply {
                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
                })
            }
        }
    }

    /** Calls the session's listener on the main thread, unless the session was cancelled. */
    private fun send(session: Session, call: Callback.() -> Unit) {
        main.post {
            if (session.cancelled) return@post
            try {
                session.listener.call()
            } catch (e: RemoteException) {
                Log.w(TAG, "recognition listener is gone", e)
            }
        }
    }

    private companion object {
        const val TAG = "WhisperRecognition"
        const val SAMPLE_RATE = 16000
        const val MAX_SECONDS = 10
    }
}
