package com.calrivik.speech.util;

/**
 * Four callbacks, each a default no-op, so an implementer overrides only those it handles.
 */
public interface SpeechSetupActions {

    Companion Companion = new Companion();

    default void openTtsSettings() {
    }

    default void openVoiceInputSettings() {
    }

    default void refresh() {
    }

    default void requestMicPermission() {
    }

    final class Companion {
    }
}
