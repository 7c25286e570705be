/*
 * Turns 16-bit PCM into text with an ONNX Whisper model held by WhisperOnnxEngine. transcribe
 * computes log-mel features, encodes them, resolves a language token, decodes greedily from a
 * four-token prompt and detokenizes the result. It returns null when the engine cannot be made
 * ready, when a part is missing, or when any step throws.
 */
package com.calrivik.speech.util;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import java.util.Objects;

import kotlin.jdk7.AutoCloseableKt;

public final class WhisperEngine {
    public final WhisperOnnxEngine engine;

    static {
        // Touches WhisperOnnxEngine so its static state is initialised
        long[] emptyShape = WhisperOnnxEngine.EMPTY_SHAPE;
    }

    public WhisperEngine(Context context) {
        // Only the application context reaches the engine, so an Activity passed in is not
        // referenced by it.
        this.engine = new WhisperOnnxEngine(Objects.requireNonNull(context.getApplicationContext()));
    }

    public final String transcribe(short[] pcm, String languageCode) {
        if (!this.engine.ensure()) {
            return null;
        }
        // ensure() must succeed before the decoder, config and tokenizer are read, and each is
        // read once into a local.
        OrtSession ortSession = this.engine.decoder;
        if (ortSession == null) {
            return null;
        }
        WhisperOnnxEngine.GenerationConfig generationConfig = this.engine.config;
        if (generationConfig == null) {
            return null;
        }
        WhisperTokenizer whisperTokenizer = this.engine.tokenizer;
        if (whisperTokenizer == null) {
            return null;
        }
        try {
            OnnxTensor encoded = this.engine.encode(LogMel.logMel(pcm));
            Throwable failure = null;
            try {
                int language = this.engine.resolveLanguage(ortSession, generationConfig, encoded, languageCode);
                // The prompt order is start-of-transcript, language, transcribe, no-timestamps.
                return whisperTokenizer.decode(this.engine.greedyDecode(ortSession, generationConfig, encoded, new int[]{generationConfig.startOfTranscript, language, generationConfig.transcribe, generationConfig.noTimestamps}));
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                // closeFinally closes the encoder tensor even when decoding throws, adding any
                // close failure as suppressed to the original.
                AutoCloseableKt.closeFinally(encoded, failure);
            }
        } catch (Throwable t) {
            // Catching Throwable turns Errors as well into a logged null result.
            Log.e("WhisperOnnxEngine", "transcribe failed", t);
            return null;
        }
    }
}
