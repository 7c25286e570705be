/*
 * Checks the wrappers' rules rather than any model output. For Vits, the tests cover how
 * config.json sets its sample rate and output length, how speed scales that length, and what blank
 * text or a closed voice returns. The image wrappers must accept other bitmap configs without
 * recycling the caller's bitmap, throw IllegalStateException once closed, and turn a null native
 * result into an empty list. The TemporaryFolder rule gives each voice its own folder and removes
 * them all after each test.
 */
package com.calrivik.ncnn

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wrappers' own rules, run on the native stand-in from stubs/ncnn. */
@RunWith(RobolectricTestRunner::class)
class NcnnWrappersTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A voice whose folder holds [config] as config.json, or no config.json when null. */
    private fun voice(config: String?): Vits {
        // Each call gets a new folder, so a config written for one voice never reaches another.
        val dir = tmp.newFolder()
        if (config != null) File(dir, "config.json").writeText(config)
        return Vits(dir.path)
    }

    private fun context(): Context = ApplicationProvider.getApplicationContext()

    // Vits

    @Test
    fun vitsReadsSampleRateAndLengthScaleFromConfig() {
        val slow = voice("""{"audio":{"sample_rate":16000},"inference":{"length_scale":2.0}}""")
        assertEquals(16000, slow.sampleRate())
        // With no config the length scale matches an explicit 1.0, as the next test shows, so a
        // scale of 2.0 must give exactly twice the samples for the same text.
        assertEquals(2 * voice(null).generate("hello").size, slow.generate("hello").size)
    }

    @Test
    fun vitsUsesDefaultsWhenConfigIsMissingOrMalformed() {
        // The expected length comes from an explicit scale of 1.0. A missing file, unparsable JSON
        // and an empty audio object must each fall back to 22050 Hz and that length.
        val expected = voice("""{"inference":{"length_scale":1.0}}""").generate("hello").size
        for (config in listOf(null, "{not json", """{"audio":{}}""")) {
            val v = voice(config)
            assertEquals(22050, v.sampleRate())
            assertEquals(expected, v.generate("hello").size)
        }
    }

    @Test
    fun vitsSpeedDividesTheLengthAndNonPositiveSpeedIsIgnored() {
        val v = voice(null)
        val normal = v.generate("hello world").size
        assertTrue(normal > 0)
        // The tolerance of 1.0 allows one sample of rounding when the length is halved.
        assertEquals(normal / 2.0, v.generate("hello world", speed = 2f).size.toDouble(), 1.0)
        // A speed of 0 must give the same length as calling with no speed at all.
        assertEquals(normal, v.generate("hello world", speed = 0f).size)
    }

    @Test
    fun vitsGivesNoSamplesForBlankTextOrAfterClose() {
        val v = voice(null)
        // Whitespace-only text counts as blank and gives an empty array, not an exception.
        assertEquals(0, v.generate("  ").size)
        v.close()
        assertFalse(v.isAvailable)
        assertEquals(0, v.generate("hello").size)
    }

    // Image wrappers

    @Test
    fun otherConfigsAreConvertedAndTheCallersBitmapIsNotRecycled() {
        val segmenter = Segmenter(context(), "seg.param", "seg.bin")
        for (config in listOf(Bitmap.Config.RGB_565, Bitmap.Config.ARGB_8888)) {
            val bitmap = Bitmap.createBitmap(8, 6, config)
            val result = segmenter.segment(bitmap)
            // An 8x6 bitmap gives a 48-value mask, one value per pixel, for both RGB_565 and
            // ARGB_8888.
            assertEquals(listOf(8, 6, 48), listOf(result.width, result.height, result.mask.size))
            assertFalse(bitmap.isRecycled)
        }
        segmenter.close()
    }

    @Test
    fun closedImageWrappersThrow() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val detector = FaceDetector(context(), "face.param", "face.bin").apply { close() }
        val embedder = FaceEmbedder(context(), "embed.param", "embed.bin").apply { close() }
        val portrait = PortraitSegmenter(context(), "portrait.param", "portrait.bin").apply { close() }
        val segmenter = Segmenter(context(), "seg.param", "seg.bin").apply { close() }
        val ocr = PpOcr(context(), "det.param", "det.bin", "rec.param", "rec.bin").apply { close() }
        // Each call is wrapped in a lambda, so assertThrows can run it and catch the exception
        // itself.
        val calls = listOf(
            { detector.detect(bitmap) }, { embedder.embed(bitmap) }, { portrait.segment(bitmap) },
            { segmenter.segment(bitmap) }, { ocr.recognize(bitmap) },
        )
        for (call in calls) assertThrows(IllegalStateException::class.java) { call() }
    }

    @Test
    fun nullNativeResultGivesAnEmptyList() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val detector = FaceDetector(context(), "face.param", "face.bin")
        val ocr = PpOcr(context(), "det.param", "det.bin", "rec.param", "rec.bin")
        // Both wrappers must return an empty list where the native side returns null.
        assertTrue(detector.detect(bitmap).isEmpty())
        assertTrue(ocr.recognize(bitmap).isEmpty())
        detector.close()
        ocr.close()
    }
}
