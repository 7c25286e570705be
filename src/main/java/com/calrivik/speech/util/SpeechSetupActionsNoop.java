package com.calrivik.speech.util;

/**
 * Adds no overrides, so every call runs the interface's empty defaults.
 */
public final class SpeechSetupActionsNoop implements SpeechSetupActions {
}
