/*
 * Immutable snapshot of speech recognition and text-to-speech setup flags, voice list, size and
 * test language.
 */
package com.calrivik.speech.util

/**
 * As a data class it compares by value, and copy() creates changed snapshots.
 */
data class SpeechSetupUiState(
    val modelReady: Boolean,
    val hasMic: Boolean,
    val isRecognizerDefault: Boolean,
    val ttsModelReady: Boolean,
    val isTtsDefault: Boolean,
    val ttsVoices: List<TtsVoiceUiState>,
    val installedBytes: Long,
    val currentTestLang: String
)
