package com.calrivik.speech.util;

/**
 * Empty holder with no fields or methods.
 */
public final class SpeechSetupActions$Companion {
    static final SpeechSetupActions$Companion $$INSTANCE = new SpeechSetupActions$Companion();
}
