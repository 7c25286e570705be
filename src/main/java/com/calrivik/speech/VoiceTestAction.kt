package com.calrivik.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.calrivik.speech.util.TtsVoiceUiState
import kotlin.jvm.internal.Ref

// Voice test button (classId 0): loads the selected voice and speaks its sample sentence.
class VoiceTestAction private constructor(private val	 classId: Int, private val	 first: Any?, private val	 second: Any?, private val	 third: Any?, private val	 fourth: Any?, private val	 fifth: Any?, private val	 sixth: Any?): () -> Any? {
    constructor(list: ArrayList<TtsVoiceUiState>, map: Map<String, String>, state: MutableState<TextToSpeech?>, context: Context, state1: MutableState<String>, state2: MutableState<String>) :
        this(0, list, map, state, context, state1, state2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val list = first as ArrayList<TtsVoiceUiState>
                val map = second as Map<String, String>
                val state = third as MutableState<TextToSpeech?>
                val context = fourth as Context
                val state1 = fifth as MutableState<String>
                val state2 = sixth as MutableState<String>
                // With no voices nothing is created and any existing engine is left running; only
                // the status text changes.
                if (list.isEmpty()) {
                    state1.value = "No voice installed yet."
                    return Unit
                }
                // A saved voice code that no longer matches any entry falls back to the first
                // voice in the list.
                val chosen = list.firstOrNull { it.code == state2.value } ?: list.first()
                val testBcp = chosen.bcp47
                // The map must contain an "en" entry whenever the chosen code is absent; otherwise
                // the non-null assertion throws.
                val language = map[chosen.code] ?: map["en"]!!

                state1.value = "Loading…"
                // The old engine is shut down before the new one replaces it in state, so only one
                // engine stays referenced.
                state.value?.shutdown()
                // The Ref lets the init listener reach the engine built in this same expression;
                // element is set only after the constructor returns.
                val ref = Ref.ObjectRef<TextToSpeech>()
                ref.element = TextToSpeech(context, VoiceTestInitListener(testBcp, chosen, ref, language, state1), context.packageName)
                state.value = ref.element
                return Unit
            }
        }
        return Unit
    }
}
