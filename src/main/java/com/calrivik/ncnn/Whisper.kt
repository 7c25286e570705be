package com.calrivik.ncnn

import android.content.res.AssetManager

/**
 * Whisper speech recognizer backed by ncnn, loaded either from app assets
 * or from a model directory.
 */
class Whisper {
    /**
     * Zero means initialization failed or the instance is closed.
     */
    private var handle: Long

    constructor(manager: AssetManager, modelName: String = "whisper-tiny") {
        handle = nativeInitAssets(manager, modelName)
    }

    constructor(modelDir: String) {
        handle = nativeInit(modelDir)
    }

    val isAvailable: Boolean get() = handle != 0L

    /**
     * Run one transcription pass.
     *
     * @param audio 16-bit PCM samples; empty input yields an empty string
     * @param language optional Whisper language tag (e.g. "en")
     */
    fun transcribe(audio: ShortArray, language: String? = null): String {
        // The native code is never called with a zero handle or with no samples.
        if (handle == 0L || audio.isEmpty()) return ""
        return nativeTranscribe(handle, audio, language)
    }

    fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            // Resetting to zero prevents a second destroy and makes later transcribe calls return
            // an empty string.
            handle = 0L
        }
    }

    private external fun nativeInit(modelDir: String): Long
    private external fun nativeInitAssets(manager: AssetManager, modelName: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeTranscribe(handle: Long, audio: ShortArray, language: String?): String

    /**
     * This runs at class initialization, before either constructor calls native code.
     */
    companion object {
        init {
            System.loadLibrary("ncnn_android")
        }
    }
}
