package com.calrivik.speech

import androidx.compose.runtime.Composable
import com.calrivik.library.ui.OutlinedButton

internal class SettingsStepContent(
    private val actions: SetupScreenActions,
    private val kind: Byte
) {
    // Kind 0 shows the voice input settings button, any other kind the TTS settings button.
    val content: @Composable () -> Unit = {
        when (kind.toInt()) {
            // Method references keep the settings calls out of composition, so each one runs only
            // when its button is clicked.
            0 -> OutlinedButton(
                onClick = actions::openVoiceInputSettings,
                content = voiceInputSettingsButtonContent
            )
            else -> OutlinedButton(
                onClick = actions::openTtsSettings,
                content = ttsSettingsButtonContent
            )
        }
    }
}
