package com.calrivik.speech.util

/**
 * Metadata for one Piper voice: language identifiers, display names and the
 * relative names of its archive and dictionary.
 */
data class PiperVoiceDef(
    /** Stable voice id. */
    val id: String,
    /** Language code exposed by the API. */
    @JvmField val code: String,
    /** BCP-47 language tag. */
    val bcp47: String,
    /** ISO 639-3 language code. */
    @JvmField val iso3: String,
    /** ISO 3166 alpha-3 country code. */
    @JvmField val iso3Country: String,
    /** Native (endonym) name of the language. */
    val nativeName: String,
    /** English name of the language. */
    val englishName: String,
    /** Relative name of the voice archive. */
    val remoteArchive: String,
    /** Relative name of the dictionary file. */
    val dictFile: String,
    /** SHA-256 of the archive; null if no checksum is available. */
    val sha256: String?,
    /** Quality tier of the voice model. */
    val quality: String,
    /** Output sample rate in Hz. */
    val sampleRate: Int = 22050,
    /** Approximate install size in MB. */
    val sizeEstimateMb: Int,
    /** Speaker index used for multi-speaker models. */
    val speakerId: Int = 0,
    /** Whether the model contains more than one speaker. */
    val isMultiSpeaker: Boolean = false,
)
