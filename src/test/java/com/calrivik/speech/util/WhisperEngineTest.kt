package com.calrivik.speech.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.random.Random

/** Uses the tiny models that src/test/python/make_whisper_models.py writes. */
@RunWith(RobolectricTestRunner::class)
class WhisperEngineTest {
    private val models = File(System.getProperty("whisper.test.models"))

    private fun engineWithout(missing: String?): WhisperEngine {
        val context = RuntimeEnvironment.getApplication()
        val dir = WhisperOnnxEngine.modelDir(context)
        models.copyRecursively(dir, overwrite = true)
        missing?.let { File(dir, it).delete() }
        return WhisperEngine(context)
    }

    @Test
    fun transcribesWithGivenAndDetectedLanguage() {
        val engine = engineWithout(null)
        assertEquals("hello world", engine.transcribe(ShortArray(16000), "en"))
        // The test decoder rates <|de|> highest after <|startoftranscript|>.
        assertEquals("grüß", engine.transcribe(ShortArray(16000), null))
    }

    @Test
    fun missingModelFileGivesNull() {
        assertNull(engineWithout("vocab.json").transcribe(ShortArray(16000), "en"))
    }

    @Test
    fun tokenizerDecodesBytesAndLeavesOutSpecials() {
        val tokenizer = WhisperTokenizer(File(models, "vocab.json").readText(), File(models, "added_tokens.json").readText())
        // <|startoftranscript|> <|de|> "gr" "Ã¼" "ÃŁ" <|endoftext|>
        assertEquals("grüß", tokenizer.decode(intArrayOf(6, 8, 0, 1, 2, 5)))
    }

    @Test
    fun fftMatchesDirectDft() {
        val random = Random(1)
        val re = DoubleArray(400) { random.nextDouble(-1.0, 1.0) }
        val im = DoubleArray(400) { random.nextDouble(-1.0, 1.0) }
        val expectedRe = DoubleArray(400)
        val expectedIm = DoubleArray(400)
        for (k in 0 until 400) for (n in 0 until 400) {
            val angle = -2 * PI * k * n / 400
            expectedRe[k] += re[n] * cos(angle) - im[n] * sin(angle)
            expectedIm[k] += re[n] * sin(angle) + im[n] * cos(angle)
        }
        Fft400().transform(re, im)
        assertArrayEquals(expectedRe, re, 1e-9)
        assertArrayEquals(expectedIm, im, 1e-9)
    }

    @Test
    fun logMelOfSilenceIsTheClampValue() {
        // (log10(1e-10) + 4) / 4
        assertArrayEquals(FloatArray(80 * 3000) { -1.5f }, LogMel.logMel(ShortArray(100)), 0f)
    }

    @Test
    fun toneOf1kHzPeaksInTheBandCentredNearest() {
        val mel = LogMel.logMel(ShortArray(16000) { (16000 * sin(2 * PI * 1000 * it / 16000)).toInt().toShort() })
        // Slaney mel scale: 200/3 Hz per mel up to 1 kHz (mel 15), logarithmic above.
        val logStep = ln(6.4) / 27
        val maxMel = 15 + ln(8.0) / logStep
        val centres = (1..80).map { val m = it * maxMel / 81; if (m < 15) m * 200 / 3 else 1000 * exp(logStep * (m - 15)) }
        val nearest = centres.indices.minBy { abs(centres[it] - 1000) }
        assertEquals(nearest, (0 until 80).maxBy { mel[it * 3000 + 50] })
    }
}
