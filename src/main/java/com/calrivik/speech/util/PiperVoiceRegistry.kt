package com.calrivik.speech.util

import android.content.Context
import com.calrivik.library.downloadservice.DownloadSpec
import com.calrivik.library.downloadservice.downloadSpec
import com.calrivik.library.util.DataStoreUtils
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Piper voices the app offers. A voice is installed in filesDir/piper/voices/<id>/, which
 * holds what Vits reads (config.json, model.param, model.bin) and the voice's dictFile; its
 * archive is downloaded to filesDir/piper/voices/<remoteArchive> and removed once unpacked.
 */
object PiperVoiceRegistry {
    private const val VOICES_DIR = "piper/voices/"
    private val MODEL_FILES = listOf("config.json", "model.param", "model.bin")

    @JvmField
    val ALL: List<PiperVoiceDef> = listOf(
        PiperVoiceDef(
            id = "en_US-amy-medium", code = "en", bcp47 = "en-US", iso3 = "eng", iso3Country = "USA",
            nativeName = "English", englishName = "English", remoteArchive = "en_US-amy-medium.zip",
            dictFile = "en_dict", sha256 = null, quality = "medium", sizeEstimateMb = 63,
        ),
        PiperVoiceDef(
            id = "de_DE-thorsten-medium", code = "de", bcp47 = "de-DE", iso3 = "deu", iso3Country = "DEU",
            nativeName = "Deutsch", englishName = "German", remoteArchive = "de_DE-thorsten-medium.zip",
            dictFile = "de_dict", sha256 = null, quality = "medium", sizeEstimateMb = 63,
        ),
        PiperVoiceDef(
            id = "fr_FR-siwis-medium", code = "fr", bcp47 = "fr-FR", iso3 = "fra", iso3Country = "FRA",
            nativeName = "Français", englishName = "French", remoteArchive = "fr_FR-siwis-medium.zip",
            dictFile = "fr_dict", sha256 = null, quality = "medium", sizeEstimateMb = 63,
        ),
        PiperVoiceDef(
            id = "es_ES-davefx-medium", code = "es", bcp47 = "es-ES", iso3 = "spa", iso3Country = "ESP",
            nativeName = "Español", englishName = "Spanish", remoteArchive = "es_ES-davefx-medium.zip",
            dictFile = "es_dict", sha256 = null, quality = "medium", sizeEstimateMb = 63,
        ),
    )

    fun byCode(code: String): PiperVoiceDef? = ALL.firstOrNull { it.code == code }

    @JvmStatic
    fun installedDefs(context: Context): List<PiperVoiceDef> = ALL.filter { isExtracted(context, it) }

    @JvmStatic
    fun isExtracted(context: Context, def: PiperVoiceDef): Boolean =
        (MODEL_FILES + def.dictFile).all { File(voiceDir(context, def), it).isFile }

    fun voiceDir(context: Context, def: PiperVoiceDef): File = File(context.filesDir, VOICES_DIR + def.id)

    fun archiveFile(context: Context, def: PiperVoiceDef): File = File(context.filesDir, VOICES_DIR + def.remoteArchive)

    /**
     * Downloads and unpacks the voice of each code in turn. Throws on an unknown code, a failed
     * download or an archive that does not hold the voice's files; a failed voice leaves no folder.
     */
    suspend fun download(context: Context, ds: DataStoreUtils, codes: List<String>) {
        for (code in codes) {
            val def = byCode(code) ?: throw IllegalArgumentException("Unknown voice code: $code")
            val path = VOICES_DIR + def.remoteArchive
            val archive = downloadSpec(context, ds, DownloadSpec(path, def.englishName + " voice", path, def.sha256))
            withContext(Dispatchers.IO) {
                val dir = voiceDir(context, def)
                try {
                    unzip(archive, dir)
                    if (!isExtracted(context, def)) throw IOException("Archive ${def.remoteArchive} lacks the voice files")
                } catch (e: Throwable) {
                    dir.deleteRecursively()
                    throw e
                } finally {
                    archive.delete()
                }
            }
        }
    }

    /** Moves the older English voice (PiperModel) to the "en" voice folder when that is absent. */
    fun migrateLegacyIfNeeded(context: Context) {
        val def = byCode("en") ?: return
        val dir = voiceDir(context, def)
        if (dir.exists() || !PiperModel.isExtracted(context)) return
        dir.parentFile?.mkdirs()
        PiperModel.modelDir(context).renameTo(dir)
    }

    /** Unpacks [archive] into a fresh [dir]. */
    private fun unzip(archive: File, dir: File) {
        dir.deleteRecursively()
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(dir, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
