package com.calrivik.speech.tts;

/**
 * Empty holder. It has no fields or methods.
 */
public final class CheckVoiceDataActivity$Companion {
}
