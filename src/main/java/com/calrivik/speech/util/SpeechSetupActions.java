package com.calrivik.speech.util;

/**
 * Every action defaults to doing nothing. Implementers override only what they support.
 */
public interface SpeechSetupActions {

    SpeechSetupActions$Companion Companion = SpeechSetupActions$Companion.$$INSTANCE;

    default void openTtsSettings() {
    }

    default void openVoiceInputSettings() {
    }

    default void refresh() {
    }

    default void requestMicPermission() {
    }
}
