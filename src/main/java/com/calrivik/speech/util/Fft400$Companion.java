package com.calrivik.speech.util;

/**
 * Empty holder with no fields or methods.
 */
public final class Fft400$Companion {
}
