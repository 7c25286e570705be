package com.calrivik.ncnn

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

/**
 * Face detector backed by an ncnn model loaded from app assets.
 *
 * Each detected face provides:
 *   - a face rect (xyxy)
 *   - the left and right eye positions
 *   - a confidence score
 */
class FaceDetector(context: Context, paramPath: String, binPath: String) {

    /** One detected face. */
    class Face(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val leftEyeX: Float,
        val leftEyeY: Float,
        val rightEyeX: Float,
        val rightEyeY: Float,
        val score: Float,
    )

    private var handle: Long

    init {
        handle = nativeInit(context.assets, paramPath, binPath)
        // A zero handle means native init failed, so a constructed detector always holds a live
        // handle until close.
        check(handle != 0L) { "Failed to initialize ncnn FaceDetector" }
    }

    /** Releases native resources. */
    fun close() {
        // Zero marks the detector closed. A second close does nothing, and later detect calls fail
        // the check.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    /**
     * Runs face detection on [bitmap].
     *
     * @return the detected faces; an empty list when none are found.
     */
    fun detect(bitmap: Bitmap): List<Face> {
        check(handle != 0L) { "FaceDetector is closed" }
        // The native side is given ARGB_8888 only. Other configs are copied, and only that
        // temporary copy is recycled; the caller's bitmap is never recycled here.
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
            else bitmap.copy(Bitmap.Config.ARGB_8888, /* mutable = */ false)
        val raw = nativeDetect(handle, rgba)
        // A null native result is treated as no faces.
        val out = raw ?: emptyArray()
        if (rgba !== bitmap) rgba.recycle()
        return out.asList()
    }

    companion object {
        init { System.loadLibrary("ncnn_android") }
    }

    private external fun nativeInit(assets: AssetManager, paramPath: String,
                                     binPath: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeDetect(handle: Long, bitmap: Bitmap): Array<Face>?
}
