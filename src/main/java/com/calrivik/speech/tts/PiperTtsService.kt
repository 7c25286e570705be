package com.calrivik.speech.tts

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import com.calrivik.speech.VoiceCache
import com.calrivik.speech.preloadVoice
import com.calrivik.speech.util.PiperVoiceDef
import com.calrivik.speech.util.PiperVoiceRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * The app's text-to-speech engine: speaks with the installed Piper voices. Languages arrive as
 * ISO 639-3 language and ISO 3166 alpha-3 country codes, as CheckVoiceDataActivity reports them.
 */
class PiperTtsService : TextToSpeechService() {
    /** The voice that onLoadLanguage loaded last. */
    private var current: PiperVoiceDef? = null

    @Volatile
    private var stopped = false

    override fun onCreate() {
        // Before super.onCreate, which loads the default language.
        PiperVoiceRegistry.migrateLegacyIfNeeded(this)
        super.onCreate()
    }

    /** The installed voice of [lang], preferring one of [country]; null when none is installed. */
    private fun voiceFor(lang: String?, country: String?): PiperVoiceDef? {
        val voices = PiperVoiceRegistry.installedDefs(this).filter { it.iso3 == lang }
        return voices.firstOrNull { it.iso3Country == country } ?: voices.firstOrNull()
    }

    private fun availability(voice: PiperVoiceDef?, country: String?): Int = when {
        voice == null -> TextToSpeech.LANG_NOT_SUPPORTED
        voice.iso3Country == country -> TextToSpeech.LANG_COUNTRY_AVAILABLE
        else -> TextToSpeech.LANG_AVAILABLE
    }

    override fun onIsLanguageAvailable(lang: String?, country: String?, variant: String?): Int =
        availability(voiceFor(lang, country), country)

    override fun onGetLanguage(): Array<String> {
        val voice = current ?: PiperVoiceRegistry.installedDefs(this).firstOrNull()
        return arrayOf(voice?.iso3.orEmpty(), voice?.iso3Country.orEmpty(), "")
    }

    override fun onLoadLanguage(lang: String?, country: String?, variant: String?): Int {
        val voice = voiceFor(lang, country) ?: return TextToSpeech.LANG_NOT_SUPPORTED
        preloadVoice(this, voice)
        current = voice
        return availability(voice, country)
    }

    override fun onStop() {
        stopped = true
    }

    /** Speaks with the voice of the request's language as 16-bit mono PCM; no voice is an error. */
    public override fun onSynthesizeText(request: SynthesisRequest, callback: SynthesisCallback) {
        stopped = false
        val voice = voiceFor(request.language, request.country)
        // Speech rate 100 is normal speed.
        val speech = voice?.let {
            VoiceCache.withVoice(this, it) { vits ->
                vits.generate(request.charSequenceText.toString(), it.speakerId, request.speechRate / 100f) to vits.sampleRate()
            }
        }
        if (speech == null) {
            callback.error()
            return
        }
        val (samples, sampleRate) = speech
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (sample in samples) pcm.putShort((sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        val bytes = pcm.array()
        callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1)
        var offset = 0
        while (offset < bytes.size) {
            if (stopped) return
            val length = min(callback.maxBufferSize, bytes.size - offset)
            callback.audioAvailable(bytes, offset, length)
            offset += length
        }
        callback.done()
    }
}
