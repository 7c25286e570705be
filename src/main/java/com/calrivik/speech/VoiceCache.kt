package com.calrivik.speech

import android.content.Context
import com.calrivik.ncnn.Vits
import com.calrivik.speech.util.PiperVoiceDef
import com.calrivik.speech.util.PiperVoiceRegistry

/** The one Piper voice kept loaded in this process, shared by the setup screen and the TTS engine. */
internal object VoiceCache {
    private var loadedDir: String? = null
    private var vits: Vits? = null

    /**
     * Runs [block] with the model of [voice], loading it first when another voice (or none) is
     * loaded; the replaced model is closed. Null when the voice fails to load, which keeps the
     * loaded one. Synchronized, so a model is never closed while it generates.
     */
    @Synchronized
    fun <T> withVoice(context: Context, voice: PiperVoiceDef, block: (Vits) -> T): T? {
        val dir = PiperVoiceRegistry.voiceDir(context, voice).path
        if (dir != loadedDir) {
            val loaded = Vits(dir)
            if (!loaded.isAvailable) return null
            vits?.close()
            vits = loaded
            loadedDir = dir
        }
        return block(vits!!)
    }
}

/** Loads [voice] into [VoiceCache]; nothing happens when it is already loaded. */
fun preloadVoice(context: Context, voice: PiperVoiceDef) {
    VoiceCache.withVoice(context, voice) {}
}
