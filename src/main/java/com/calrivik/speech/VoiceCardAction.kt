/*
 * Acts on one voice card from the setup screen by looking the voice up in PiperVoiceRegistry by
 * its code. An unknown code makes reading return 0 and deleting do nothing. Progress is kept in
 * the screen's preference store under a key built from the voice's remote archive name, and
 * deleting also clears that key.
 */
package com.calrivik.speech

import android.util.Log

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

import com.calrivik.speech.util.PiperVoiceRegistry
import com.calrivik.speech.util.TtsVoiceUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Kind 0 reports a voice's download progress, any other kind deletes the voice's files.
internal class VoiceCardAction(
    private val screen: SetupScreenActions,
    private val voice: TtsVoiceUiState,
    private val kind: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                val def = PiperVoiceRegistry.byCode(voice.code)
                val progress: Float
                if (def == null) {
                    progress = 0.0f
                } else {
                    val ds = screen.ds
                    val key = "progress_piper/voices/" + def.remoteArchive
                    val stored = ds.getWithFallback(doublePreferencesKey(key))
                    // A stored 0.5 yields 0.5f, while a missing key yields 0f.
                    progress = (stored ?: 0.0).toFloat()
                }
                return progress
            }
            else -> {
                val code = voice.code
                val refresh = screen.refreshState
                val def = PiperVoiceRegistry.byCode(code)
                if (def != null) {
                    val context = screen.context
                    try {
                        PiperVoiceRegistry.voiceDir(context, def).deleteRecursively()
                        PiperVoiceRegistry.archiveFile(context, def).delete()
                    } catch (e: Throwable) {
                        Log.e("PiperVoiceRegistry", "delete files " + def.id + " failed", e)
                    }
                    // The key is removed on an IO coroutine that keeps running after this call
                    // returns. The counter bump below can therefore happen before the removal
                    // completes.
                    CoroutineScope(Dispatchers.IO).launch {
                        screen.ds.dataStore.edit { it.remove(doublePreferencesKey("progress_piper/voices/" + def.remoteArchive)) }
                    }
                    refresh.intValue = refresh.intValue + 1
                }
                return Unit
            }
        }
    }
}
