package com.calrivik.ncnn

import java.io.File
import org.json.JSONObject

/**
 * Thin wrapper around a native ncnn VITS text-to-speech model.
 *
 * Sample rate and inference parameters are read from `config.json` in the
 * model directory; missing or unreadable values fall back to defaults.
 */
class Vits(modelDir: String) {
    /**
     * Runs when the class is first initialized, so the native library is loaded before the
     * constructor calls nativeInit.
     */
    companion object {
        init {
            System.loadLibrary("ncnn_android")
        }

        private const val DEFAULT_SAMPLE_RATE = 22050
        private const val DEFAULT_NOISE_SCALE = 0.667f
        private const val DEFAULT_NOISE_SCALE_W = 0.8f
    }

    /**
     * Zero means the native model failed to load or has been closed. The model loads even when
     * config.json is absent.
     */
    private var handle: Long = nativeInit(modelDir)

    /**
     * A missing file or malformed JSON gives null, and then every value below uses its default.
     */
    private val config: JSONObject? = runCatching {
        JSONObject(File(modelDir, "config.json").readText())
    }.getOrNull()

    /** Sampling rate reported by config.json `audio.sample_rate` (default 22050). */
    private val sampleRateHz: Int = config?.optJSONObject("audio")?.optInt("sample_rate", DEFAULT_SAMPLE_RATE) ?: DEFAULT_SAMPLE_RATE

    /** config.json `inference.noise_scale`. */
    private val noiseScale: Float = config?.optJSONObject("inference")?.optDouble("noise_scale", DEFAULT_NOISE_SCALE.toDouble())?.toFloat() ?: DEFAULT_NOISE_SCALE

    /** config.json `inference.noise_w`. */
    private val noiseScaleW: Float = config?.optJSONObject("inference")?.optDouble("noise_w", DEFAULT_NOISE_SCALE_W.toDouble())?.toFloat() ?: DEFAULT_NOISE_SCALE_W

    /** config.json `inference.length_scale`; divided by the requested speed. */
    private val lengthScale: Float = config?.optJSONObject("inference")?.optDouble("length_scale", 1.0)?.toFloat() ?: 1.0f

    val isAvailable: Boolean get() = handle != 0L

    fun sampleRate(): Int = sampleRateHz

    /**
     * Synthesize an utterance from text.
     *
     * @param text        text to speak; blank text yields no samples
     * @param speaker     speaker id
     * @param speed       utterance speed multiplier; non-positive values are ignored
     * @return audio samples at [sampleRate] Hz
     */
    fun generate(text: String, speaker: Int = 0, speed: Float = 1.0f): FloatArray {
        // A closed or failed model returns no samples without calling native code.
        if (handle == 0L || text.isBlank()) return FloatArray(0)
        // A larger length scale gives slower speech. For example, length_scale 1.0 at speed 2.0
        // gives 0.5. Speed 0 or below keeps length_scale unchanged.
        val speedScale = if (speed > 0) lengthScale / speed else lengthScale
        return nativeGenerate(
            handle,
            text,
            speaker,
            noiseScale,
            speedScale,
            noiseScaleW,
        )
    }

    fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            // Resetting to zero makes repeated close calls harmless and makes later generate calls
            // return an empty array.
            handle = 0L
        }
    }

    private external fun nativeInit(modelDir: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeGenerate(
        handle: Long,
        text: String,
        speaker: Int,
        noiseScale: Float,
        lengthScale: Float,
        noiseScaleW: Float,
    ): FloatArray
}
