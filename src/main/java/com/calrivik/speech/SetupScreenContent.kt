/*
 * Lays out the speech setup screen as one vertically scrolling column of five numbered step cards,
 * with a recognition test after the third card and a text-to-speech test at the end. Every title,
 * done flag and test input is read from the SpeechSetupUiState given at construction. Step bodies
 * come from StepContent or SettingsStepContent, built with the shared SetupScreenActions. The
 * screen is drawn by calling the instance with the outer padding.
 */
package com.calrivik.speech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrivik.speech.util.SpeechSetupUiState

// Content of the setup screen: the numbered setup steps, the recognition test and the text-to-speech test.
internal class SetupScreenContent(
    private val state: SpeechSetupUiState,
    private val actions: SetupScreenActions,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding goes before the scroll, so it stays fixed. The 16 dp inset goes after
        // it, so the inset scrolls with the content.
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Read once so the count, size and filter below all use the same list.
            val ttsVoices = state.ttsVoices
            // StepContent serves steps 1, 2 and 4, told apart by its third argument 0, 1 and 2.
            StepCard(1, "Speech recognition model", state.modelReady,
                rememberComposableLambda(-694489040, true, StepContent(state, actions, 0).content))
            StepCard(2, "Microphone access", state.hasMic,
                rememberComposableLambda(808508455, true, StepContent(state, actions, 1).content))
            StepCard(3, "Set as speech recognizer", state.isRecognizerDefault,
                rememberComposableLambda(-950851416, true, SettingsStepContent(actions, 0).content))
            TestSection(state.hasMic)
            // With five voices of which two are installed, the title reads "Text-to-speech voices
            // (2/5)".
            val count = ttsVoices.count { it.isInstalled }
            StepCard(4, "Text-to-speech voices (" + count + '/' + ttsVoices.size + ')', state.ttsModelReady,
                rememberComposableLambda(1584756009, true, StepContent(state, actions, 2).content))
            StepCard(5, "Set as text-to-speech engine", state.isTtsDefault,
                rememberComposableLambda(-174603862, true, SettingsStepContent(actions, 1).content))
            // Only installed voices are offered to the test.
            TtsTestSection(state.ttsModelReady, ttsVoices.filter { it.isInstalled }, state.currentTestLang)
        }
    }
}
