/*
 * Implements the speech setup actions against an Android context: it downloads and preloads Piper
 * voices, forwards the mic permission request to the supplied launcher, and opens system settings
 * screens. Both settings openers and refresh increment the shared refreshState counter, so code
 * that reads that int can re-check setup status after the user returns.
 */
package com.calrivik.speech

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.speech.util.PiperVoiceRegistry
import com.calrivik.speech.util.SpeechSetupActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SetupScreenActions(
    private val launchMicRequest: () -> Unit,
    val context: Context,
    val refreshState: MutableIntState,
    val ds: DataStoreUtils,
) : SpeechSetupActions {

    suspend fun downloadVoice(code: String) {
        // An unknown code returns without downloading anything.
        val voice = PiperVoiceRegistry.byCode(code) ?: return
        PiperVoiceRegistry.download(context, ds, listOf(code))
        // Preloading runs on the IO dispatcher only after the download call has returned.
        withContext(Dispatchers.IO) { preloadVoice(context, voice) }
    }

    override fun requestMicPermission() {
        launchMicRequest()
    }

    override fun openVoiceInputSettings() {
        val intents = listOf(
            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Settings.ACTION_LOCALE_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Settings.ACTION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        // Stop at the first intent that can be started
        val launched = intents.any { intent ->
            try {
                context.startActivity(intent); true
            } catch (_: Throwable) {
                false
            }
        }
        // If all three intents threw, one more plain settings intent is tried without the new-task
        // flag, and its failure is ignored.
        if (!launched) {
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Throwable) { }
        }
        // The counter is bumped whether or not any activity actually started.
        refreshState.intValue++
    }

    override fun openTtsSettings() {
        runCatching {
            context.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
        }.onFailure {
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Throwable) { }
        }
        refreshState.intValue++
    }

    override fun refresh() { refreshState.intValue++ }
}
