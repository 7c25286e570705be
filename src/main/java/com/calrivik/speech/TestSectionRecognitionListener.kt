/*
 * Reports one speech recognition run through two Compose states: status shows progress or the
 * numeric error code, and result receives the top transcription. The recognizer is destroyed after
 * the first error or final result.
 */
package com.calrivik.speech

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState

internal class TestSectionRecognitionListener(
    private val status: MutableState<String>,
    private val sr: SpeechRecognizer,
    private val result: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() { status.value = "Transcribing…" }
    override fun onError(error: Int) {
        status.value = "Error ($error)"
        sr.destroy()
    }

    override fun onResults(results: Bundle?) {
        // A missing bundle, list or first entry yields an empty string.
        val text = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
        result.value = text
        status.value = ""
        sr.destroy()
    }

    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
