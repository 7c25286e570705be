package com.calrivik.ncnn

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

/**
 * Person segmentation backed by an ncnn model loaded from app assets.
 * Produces a single-channel float mask. All resize/normalize work is
 * done in the JNI layer; the caller just hands in a Bitmap.
 */
class Segmenter(context: Context, paramPath: String, binPath: String) {

    /** Result of [segment]. */
    class Result(val mask: FloatArray, val width: Int, val height: Int)

    private var handle: Long

    init {
        handle = nativeInit(context.assets, paramPath, binPath)
        // A zero handle means native init failed.
        check(handle != 0L) { "Failed to initialize ncnn Segmenter" }
    }

    /** Releases native resources. Subsequent [segment] calls will throw. */
    fun close() {
        // Zero marks the segmenter closed, so close can be repeated safely and segment then fails
        // its check.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    /**
     * Runs segmentation on [bitmap]. Non-ARGB_8888 input is converted first.
     *
     * @return the float mask plus its dimensions; throws if the call failed.
     */
    fun segment(bitmap: Bitmap): Result {
        check(handle != 0L) { "Segmenter is closed" }
        // Input that isn't ARGB_8888 is copied, and only the copy is recycled after the call.
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
            else bitmap.copy(Bitmap.Config.ARGB_8888, /* mutable = */ false)
        // The native call fills this array, which is read as width then height. For example, [320,
        // 240] means a 320 by 240 mask.
        val sizeOut = IntArray(2)
        val mask = nativeSegment(handle, rgba, sizeOut) ?: error("ncnn segmentation failed")
        if (rgba !== bitmap) rgba.recycle()
        return Result(mask, sizeOut[0], sizeOut[1])
    }

    companion object {
        init {
            // Every wrapper class loads the same library name; a repeat load in the same class
            // loader is ignored.
            System.loadLibrary("ncnn_android")
        }
    }

    private external fun nativeInit(assets: AssetManager, paramPath: String, binPath: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeSegment(handle: Long, bitmap: Bitmap, outSize: IntArray): FloatArray?
}
