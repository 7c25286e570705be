/*
 * Builds a temporary model folder holding a config.json, then constructs each wrapper in turn,
 * calls its main method once with fixed input and prints a summary of what came back, closing each
 * wrapper before the next one starts. Vits, Whisper and Small100 take the folder path. The image
 * wrappers take the application context and asset file names. The folder is deleted at the end, so
 * a call that throws leaves it behind.
 */
package com.calrivik.ncnn

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls each ncnn wrapper once, as its callers do, and prints what it returned. With the native
 * stand-in from stubs/ncnn, nothing is detected or heard and the audio is a quiet placeholder.
 */
@RunWith(RobolectricTestRunner::class)
class NcnnExample {
    @Test
    fun run() {
        val modelDir = Files.createTempDirectory("ncnn-model").toFile()
        // Vits reads its sample rate and length scale from this file. The other two path-based
        // wrappers get the same folder.
        File(modelDir, "config.json")
            .writeText("""{"audio":{"sample_rate":16000},"inference":{"length_scale":1.2}}""")

        val vits = Vits(modelDir.path)
        val samples = vits.generate("Hello from the example.", speed = 1.5f)
        println("Vits: available=${vits.isAvailable}, ${samples.size} samples at ${vits.sampleRate()} Hz")
        vits.close()

        val whisper = Whisper(modelDir.path)
        // ShortArray(16000) is one second of zeros at a 16 kHz rate, passed with "en" as the
        // language.
        println("Whisper: \"${whisper.transcribe(ShortArray(16000), "en")}\"")
        whisper.close()

        val small100 = Small100(modelDir.path)
        println("Small100: \"${small100.translate("Bonjour tout le monde", sourceLang = 0)}\"")
        small100.close()

        val context = ApplicationProvider.getApplicationContext<Context>()
        // A new ARGB_8888 bitmap starts with every pixel at zero, and every image wrapper below
        // gets this same bitmap.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

        val detector = FaceDetector(context, "face.param", "face.bin")
        println("FaceDetector: ${detector.detect(bitmap).size} faces")
        detector.close()

        val embedder = FaceEmbedder(context, "embed.param", "embed.bin")
        println("FaceEmbedder: ${embedder.embed(bitmap).size} values")
        embedder.close()

        val portrait = PortraitSegmenter(context, "portrait.param", "portrait.bin")
        val portraitMask = portrait.segment(bitmap)
        println("PortraitSegmenter: ${portraitMask.width}x${portraitMask.height} mask, ${portraitMask.mask.size} values")
        portrait.close()

        val segmenter = Segmenter(context, "seg.param", "seg.bin")
        val mask = segmenter.segment(bitmap)
        println("Segmenter: ${mask.width}x${mask.height} mask, ${mask.mask.size} values")
        segmenter.close()

        val ocr = PpOcr(context, "det.param", "det.bin", "rec.param", "rec.bin")
        println("PpOcr: ${ocr.recognize(bitmap).map { it.text }}")
        ocr.close()

        modelDir.deleteRecursively()
    }
}
