/*
 * Reacts to the voice-test engine's startup. A failed start or an unavailable language only sets
 * the status text; otherwise the sample sentence is spoken and shown.
 */
package com.calrivik.speech

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.calrivik.speech.util.TtsVoiceUiState
import java.util.Locale
import kotlin.jvm.internal.Ref

// Init listener of the voice test's engine: sets the chosen voice's language, then speaks the sample.
internal class VoiceTestInitListener(
    private val testBcp: String,
    private val chosen: TtsVoiceUiState,
    private val ref: Ref.ObjectRef<TextToSpeech>,
    private val sentence: String,
    private val status: MutableState<String>,
) : TextToSpeech.OnInitListener {
    override fun onInit(result: Int) {
        // This is null if onInit runs before the constructor's result is stored in the Ref, and
        // that case is reported as a failed start.
        val tts = ref.element
        if (result != TextToSpeech.SUCCESS || tts == null) {
            status.value = "Engine failed to start ($result)"
            return
        }
        val available = tts.setLanguage(Locale.forLanguageTag(testBcp))
        // Success codes are zero or above, so any negative result, such as missing data or an
        // unsupported language, stops here.
        if (available < TextToSpeech.LANG_AVAILABLE) {
            status.value = "${chosen.englishName} is not available ($available)"
            return
        }
        tts.speak(sentence, TextToSpeech.QUEUE_FLUSH, null, chosen.code)
        status.value = "Speaking: $sentence"
    }
}
