/*
 * Creates a new text-to-speech engine for the chosen voice when invoked, replacing any earlier
 * engine held in the shared tts state. The constructor fixes kind 0 and stores its six arguments
 * in generic slots. invoke casts them back and hands the voice, sentence, status and an engine
 * holder to the init listener.
 */
package com.calrivik.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.calrivik.speech.util.TtsVoiceUiState
import kotlin.jvm.internal.Ref

// Voice test button (kind 0): loads the selected voice and speaks its sample sentence.
class VoiceTestAction private constructor(private val kind: Int, private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val fifth: Any?, private val sixth: Any?): () -> Any? {
    /**
     * This is the only public way to build the action, so kind is always 0.
     */
    constructor(voices: ArrayList<TtsVoiceUiState>, sentences: Map<String, String>, tts: MutableState<TextToSpeech?>, context: Context, status: MutableState<String>, selected: MutableState<String>) :
        this(0, voices, sentences, tts, context, status, selected)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val voices = first as ArrayList<TtsVoiceUiState>
                val sentences = second as Map<String, String>
                val tts = third as MutableState<TextToSpeech?>
                val context = fourth as Context
                val status = fifth as MutableState<String>
                val selected = sixth as MutableState<String>
                // With no voices, the status explains why and no engine is created.
                if (voices.isEmpty()) {
                    status.value = "No voice installed yet."
                    return Unit
                }
                // Falls back to the first voice when none matches the selected code.
                val chosen = voices.firstOrNull { it.code == selected.value } ?: voices.first()
                val testBcp = chosen.bcp47
                // Falls back to the "en" sentence, and throws if that entry is missing too.
                val sentence = sentences[chosen.code] ?: sentences["en"]!!

                status.value = "Loading…"
                // Releases the old engine before replacing it.
                tts.value?.shutdown()
                // The listener is built before the engine exists, so it gets a holder that is
                // filled once the constructor returns.
                val ref = Ref.ObjectRef<TextToSpeech>()
                // The third argument names this app's own package as the engine.
                ref.element = TextToSpeech(context, VoiceTestInitListener(testBcp, chosen, ref, sentence, status), context.packageName)
                tts.value = ref.element
                return Unit
            }
        }
        // Any other kind does nothing.
        return Unit
    }
}
