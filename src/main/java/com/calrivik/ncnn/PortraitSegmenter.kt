package com.calrivik.ncnn

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

/**
 * Portrait segmentation backed by an ncnn model loaded from app assets.
 * Returns a single-channel mask whose meaning depends on the loaded model.
 */
class PortraitSegmenter(
    context: Context,
    paramPath: String,
    binPath: String,
) {
    /**
     * Output of [segment].
     *
     * @property mask the single-channel mask values.
     * @property width / height mask dimensions.
     */
    class Result(val mask: FloatArray, val width: Int, val height: Int)

    private var handle: Long

    init {
        handle = nativeInit(context.assets, paramPath, binPath)
        // A zero handle means native init failed.
        check(handle != 0L) { "Failed to initialize ncnn PortraitSegmenter" }
    }

    fun close() {
        // Zero marks the segmenter closed, so close can be called twice and segment then throws.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    /**
     * Runs inference on [bitmap]. Throws if the native call fails.
     */
    fun segment(bitmap: Bitmap): Result {
        check(handle != 0L) { "PortraitSegmenter is closed" }
        // Input that isn't ARGB_8888 is converted, and the temporary copy is recycled after
        // inference.
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
            else bitmap.copy(Bitmap.Config.ARGB_8888, /* mutable = */ false)
        // The native call fills this array, which is read as width then height. A 256 by 144 mask
        // gives [256, 144], and a single-channel mask then has 36864 values.
        val sizeOut = IntArray(2)
        val mask = nativeSegment(handle, rgba, sizeOut) ?: error("ncnn segmentation failed")
        if (rgba !== bitmap) rgba.recycle()
        return Result(mask, sizeOut[0], sizeOut[1])
    }

    companion object {
        init { System.loadLibrary("ncnn_android") }
    }

    private external fun nativeInit(assets: AssetManager, paramPath: String,
                                     binPath: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeSegment(handle: Long, bitmap: Bitmap,
                                        outSize: IntArray): FloatArray?
}
