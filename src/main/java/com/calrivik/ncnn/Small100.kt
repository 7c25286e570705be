package com.calrivik.ncnn

/**
 * SMaLL-100 multilingual text translator backed by ncnn models.
 *
 * @param modelDir path to the directory containing the model files.
 */
class Small100(modelDir: String) {
    private var handle: Long

    init {
        // A zero handle is kept instead of throwing, and isAvailable reports it.
        handle = nativeInit(modelDir)
    }

    fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    /** Returns false if models failed to load. */
    val isAvailable: Boolean get() = handle != 0L

    /**
     * Translates [text] using the given source language ID. Returns an
     * empty string when the models aren't loaded or [text] is blank.
     */
    fun translate(text: String, sourceLang: Int, maxLength: Int = 256): String {
        // Blank text and a missing or closed handle both return an empty string without a native
        // call, so the result can't tell failure from empty input.
        if (handle == 0L || text.isBlank()) return ""
        return nativeTranslate(handle, text, sourceLang, maxLength)
    }

    companion object {
        init {
            System.loadLibrary("ncnn_android")
        }
    }

    private external fun nativeInit(modelDir: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeTranslate(handle: Long, text: String, langId: Int, maxLength: Int): String
}
