package com.calrivik.ncnn

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

/**
 * Produces a face embedding vector from a face crop using an ncnn model
 * loaded from app assets.
 *
 * Face alignment isn't done here; callers should pass an already
 * cropped face.
 */
class FaceEmbedder(context: Context, paramPath: String, binPath: String) {
    private var handle: Long

    init {
        handle = nativeInit(context.assets, paramPath, binPath)
        // A zero handle means native init failed, so construction throws instead of returning an
        // unusable embedder.
        check(handle != 0L) { "Failed to initialize ncnn FaceEmbedder" }
    }

    fun close() {
        // Resetting to zero makes close repeatable and makes embed fail its check afterwards.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    /**
     * Computes the face embedding for [bitmap].
     *
     * @return the embedding as a float array.
     */
    fun embed(bitmap: Bitmap): FloatArray {
        check(handle != 0L) { "FaceEmbedder is closed" }
        // Input that isn't ARGB_8888 is copied to ARGB_8888, and only that copy is recycled after
        // the call.
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
            else bitmap.copy(Bitmap.Config.ARGB_8888, /* mutable = */ false)
        val out = nativeEmbed(handle, rgba)
            ?: error("ncnn embedding failed")
        if (rgba !== bitmap) rgba.recycle()
        return out
    }

    companion object {
        init { System.loadLibrary("ncnn_android") }
    }

    private external fun nativeInit(assets: AssetManager, paramPath: String,
                                     binPath: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeEmbed(handle: Long, bitmap: Bitmap): FloatArray?
}
