package com.calrivik.speech.util

import android.content.Context
import java.io.File

/**
 * The older single English voice ("eng-USA"), kept in one folder outside the registry's layout.
 * PiperVoiceRegistry.migrateLegacyIfNeeded moves it to the registry's "en" voice folder.
 */
object PiperModel {
    /** Same file names as the registry's "en" voice, so the moved folder counts as extracted. */
    private val FILES = listOf("config.json", "model.param", "model.bin", "en_dict")

    @JvmStatic
    fun modelDir(context: Context): File = File(context.filesDir, "piper/model")

    @JvmStatic
    fun isExtracted(context: Context): Boolean = FILES.all { File(modelDir(context), it).isFile }
}
