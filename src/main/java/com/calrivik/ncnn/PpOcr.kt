package com.calrivik.ncnn

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

/**
 * PaddleOCR pipeline (text detection + text recognition) backed by ncnn
 * models loaded from app assets.
 *
 * Inputs come straight from a [Bitmap]; preprocessing lives in the JNI
 * code. Outputs are [Line] entries: the recognised string, its bounding
 * box, its corner polygon and a confidence.
 */
class PpOcr(
    context: Context,
    detParam: String,
    detBin: String,
    recParam: String,
    recBin: String,
) {
    /**
     * One recognised text run.
     *
     * @property text the recognised string.
     * @property left / top / right / bottom bounding box of the run.
     * @property confidence recognition confidence.
     * @property quad corner polygon of the run as x,y pairs.
     * @property vertical `true` if this line was detected as vertical text.
     */
    class Line(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val confidence: Float,
        val quad: FloatArray,
        val vertical: Boolean,
    )

    private var handle: Long

    init {
        // Both detection and recognition models share one native handle, and zero means init
        // failed.
        handle = nativeInit(context.assets, detParam, detBin, recParam, recBin)
        check(handle != 0L) { "Failed to initialize ncnn PpOcr" }
    }

    fun close() {
        // Zero marks the pipeline closed. Repeat close calls do nothing, and recognize then
        // throws.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    /** Runs detection + recognition on [bitmap]. */
    fun recognize(bitmap: Bitmap): List<Line> {
        check(handle != 0L) { "PpOcr is closed" }
        // Input that isn't ARGB_8888 is copied, and only the copy is recycled; the caller's bitmap
        // is left alone.
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
            else bitmap.copy(Bitmap.Config.ARGB_8888, /* mutable = */ false)
        // A null native result becomes an empty list, so callers see no difference between no text
        // and a failed run.
        val out = nativeRecognize(handle, rgba) ?: emptyArray()
        if (rgba !== bitmap) rgba.recycle()
        // asList wraps the array without copying it.
        return out.asList()
    }

    companion object {
        init { System.loadLibrary("ncnn_android") }
    }

    private external fun nativeInit(assets: AssetManager, detParam: String,
                                     detBin: String, recParam: String,
                                     recBin: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeRecognize(handle: Long, bitmap: Bitmap): Array<Line>?
}
