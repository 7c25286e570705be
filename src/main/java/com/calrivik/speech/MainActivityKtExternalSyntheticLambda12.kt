package com.calrivik.speech

import android.util.Log

import androidx.datastore.preferences.core.`Preferences$Key`

import com.calrivik.speech.util.PiperVoiceRegistry
import com.calrivik.speech.util.TtsVoiceUiState

import kotlin.Function0

import kotlinx.coroutines.DelayKt
import kotlinx.coroutines.flow.`StartedLazily$command$1`
import kotlinx.coroutines.scheduling.DefaultIoScheduler

// classId 0 reports a voice's download progress, any other id deletes the voice's files.
class MainActivityKtExternalSyntheticLambda12(
    private val screen: `MainActivityKt$SetupScreen$1`,
    private val voice: TtsVoiceUiState,
    private val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                // A code the registry does not know reports progress 0.
                val def = PiperVoiceRegistry.byCode(voice.code)
                val progress: Float
                if (def == null) {
                    progress = 0.0f
                } else {
                    val ds = screen.`$ds`
                    // Progress is read from the key "progress_piper/voices/" plus the archive
                    // name. A missing value reads as 0.
                    val key = "progress_piper/voices/" + def.remoteArchive
                    val stored = ds.getWithFallback(`Preferences$Key`<Any?>(key)) as Double?
                    progress = (stored ?: 0.0).toFloat()
                }
                return progress
            }
            else -> {
                val code = voice.code
                val refresh = screen.`$refresh$delegate`
                val def = PiperVoiceRegistry.byCode(code)
                if (def != null) {
                    val context = screen.`$context`
                    // A failed delete is only logged. The stored-state cleanup and the refresh
                    // below still happen.
                    try {
                        PiperVoiceRegistry.voiceDir(context, def).deleteRecursively()
                        PiperVoiceRegistry.archiveFile(context, def).delete()
                    } catch (e: Throwable) {
                        Log.e("PiperVoiceRegistry", "delete files " + def.id + " failed", e)
                    }
                    // Launched on the IO scheduler without waiting; the refresh bump does not wait
                    // for it.
                    DelayKt.`launch$default`(DelayKt.CoroutineScope(DefaultIoScheduler.INSTANCE), null, null,
                        `StartedLazily$command$1`(screen.`$ds`, def, null, 9.toByte()), 3)
                    // Incrementing the counter changes the value seen by refresh's readers.
                    refresh.intValue = refresh.intValue + 1
                }
                return Unit
            }
        }
    }
}
