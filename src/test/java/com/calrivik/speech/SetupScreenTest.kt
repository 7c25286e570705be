/*
 * Drives MainActivity's setup screen through a Compose test rule, with Robolectric's shadows
 * standing in for permissions, settings, the speech recognizer and TextToSpeech. serve starts a
 * TestServer, which points downloads at itself. show scrolls to a node and so fails unless exactly
 * one node has that exact text. waitFor polls up to 20 s for a substring. backToFront takes the
 * activity down to STARTED and back to RESUMED, so the screen resumes after a test changes
 * settings or files. tearDown stops any server and clears the DataStoreUtils singleton before the
 * next test.
 */
package com.calrivik.speech

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.format.Formatter
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.calrivik.library.downloadservice.TestServer
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.speech.util.PiperModel
import com.calrivik.speech.util.PiperVoiceRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null in tests that download nothing. tearDown closes it only when one was started.
     */
    private var server: TestServer? = null

    @After
    fun tearDown() {
        server?.close()
        DataStoreUtils.instance = null
    }

    private fun serve(files: Map<String, ByteArray>, gate: CountDownLatch? = null) {
        // Paths are looked up without their leading slash, and a path missing from the map gets a
        // 404.
        server = TestServer(gate) { files[it] }
    }

    private fun show(text: String) = rule.onNodeWithText(text).performScrollTo()

    /**
     * Matches a substring, unlike show, so "Downloading… " matches whatever percentage follows it.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun backToFront() {
        // Moving to STARTED pauses the activity, and RESUMED resumes it again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun startsWithTheStepsAndBothTests() {
        // The voice step counts installed voices out of PiperVoiceRegistry.ALL.size, with 0
        // installed at the start.
        listOf("1. Speech recognition model", "2. Microphone access", "3. Set as speech recognizer",
            "4. Text-to-speech voices (0/${PiperVoiceRegistry.ALL.size})", "5. Set as text-to-speech engine",
            "Try it", "Try the voice").forEach { show(it) }
    }

    @Test
    fun micStepAsksForRecordAudioAndTicksOnceGranted() {
        show("Allow microphone").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The button must ask for RECORD_AUDIO and nothing else.
        assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The result is delivered by hand after the grant, as the system would once its dialog
        // closes.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The exact text has two spaces before the tick, and the Allow button must be gone.
        show("2. Microphone access  ✓")
        rule.onNodeWithText("Allow microphone").assertDoesNotExist()
    }

    /**
     * Registers an activity for the action, so the intent resolves and counts as startable.
     */
    private fun startable(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } })

    @Test
    fun settingsButtonsStartTheFirstStartableIntent() {
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded.
        shadowOf(app).checkActivities(true)
        // Locale settings are registered too, yet neither button below may open them.
        startable(Settings.ACTION_LOCALE_SETTINGS)
        startable(Settings.ACTION_VOICE_INPUT_SETTINGS)
        startable(Settings.ACTION_SETTINGS)
        show("Open voice input settings").performClick()
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The TTS settings screen can't start here, so the general settings open instead.
        show("Open text-to-speech settings").performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Once the TTS settings screen resolves, it is chosen ahead of the general settings.
        startable("com.android.settings.TTS_SETTINGS")
        show("Open text-to-speech settings").performClick()
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun recognizerAndTtsStepsTickWhenTheSettingsNameThisApp() {
        // The recognizer setting holds the service's flattened component name. The default engine
        // setting holds only the package name.
        Settings.Secure.putString(app.contentResolver, "voice_recognition_service",
            ComponentName(app, WhisperRecognitionService::class.java).flattenToString())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, app.packageName)
        backToFront()
        show("3. Set as speech recognizer  ✓")
        show("5. Set as text-to-speech engine  ✓")
    }

    @Test
    fun installShowsProgressThenInstalledAndDeleteUndoesIt() {
        val voice = PiperVoiceRegistry.byCode("de")!!
        // A zip of the four files a voice needs, each 20 000 bytes of the repeating pattern 0 to
        // 6.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                for (name in listOf("config.json", "model.param", "model.bin", voice.dictFile)) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(ByteArray(20_000) { (it % 7).toByte() })
                }
            }
        }.toByteArray()
        // The gate holds the archive's body at its halfway point until the progress text has been
        // seen.
        val gate = CountDownLatch(1)
        serve(mapOf("piper/voices/" + voice.remoteArchive to zip), gate)
        show("Deutsch (German)")
        // Picks the second node labelled Install. The show call above has scrolled German's entry
        // into view.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Install"))[1].performScrollTo().performClick()
        waitFor("Downloading… ")
        // Opening the gate sends the second half of the body, so the download can finish.
        gate.countDown()
        waitFor("Installed")
        show("4. Text-to-speech voices (1/${PiperVoiceRegistry.ALL.size})  ✓")
        assertTrue(PiperVoiceRegistry.isExtracted(app, voice))
        // The progress key is "progress_" plus the archive's remote path.
        val key = doublePreferencesKey("progress_piper/voices/" + voice.remoteArchive)
        show("Delete").performClick()
        // Delete must also remove the stored progress. The wait is up to 5 s for the entry to
        // become absent.
        rule.waitUntil(5_000) { runBlocking { DataStoreUtils.instance!!.dataStore.data.first()[key] } == null }
        show("4. Text-to-speech voices (0/${PiperVoiceRegistry.ALL.size})")
        assertFalse(PiperVoiceRegistry.voiceDir(app, voice).exists())
    }

    @Test
    fun missingSpeechModelIsFetchedAndStepOneTicks() {
        // The whisper.test.models property names a folder, and each file in it is served under
        // "whisper/".
        val models = File(System.getProperty("whisper.test.models"))
        serve(models.listFiles()!!.associate { "whisper/" + it.name to it.readBytes() })
        // Recreating the activity makes it check for the model again, now with the server running.
        rule.activityRule.scenario.recreate()
        waitFor("1. Speech recognition model  ✓")
        // The size shown is the sum of all model file lengths, formatted as the system formats
        // short file sizes.
        val bytes = models.listFiles()!!.sumOf { it.length() }
        show("Installed • " + Formatter.formatShortFileSize(app, bytes))
    }

    @Test
    fun recognitionTestShowsTranscribingThenWhatWasHeardOrTheError() {
        // The grant comes before resuming, so the screen finds the microphone already allowed.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        backToFront()
        show("Start listening").performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // End of speech alone must switch the result line to "Transcribing…".
        recognizer.triggerOnEndOfSpeech()
        show("Transcribing…")
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world"))
        })
        show("Heard: hello world")
        // A second press creates a new recognizer, so its shadow is fetched again before the error
        // is triggered.
        show("Start listening").performClick()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        show("Error (${SpeechRecognizer.ERROR_NO_MATCH})")
    }

    @Test
    fun voiceTestSaysSoWithNoVoiceAndOtherwiseSpeaksTheSample() {
        // Only the older English model: the test is enabled but no registry voice is installed.
        PiperModel.modelDir(app).mkdirs()
        listOf("config.json", "model.param", "model.bin", "en_dict").forEach { File(PiperModel.modelDir(app), it).writeText("x") }
        backToFront()
        show("Speak").performClick()
        show("No voice installed yet.")
        // With no registry voice installed, pressing Speak must not create a TextToSpeech at all.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        val german = PiperVoiceRegistry.byCode("de")!!
        PiperVoiceRegistry.voiceDir(app, german).mkdirs()
        listOf("config.json", "model.param", "model.bin", german.dictFile).forEach {
            File(PiperVoiceRegistry.voiceDir(app, german), it).writeText("x")
        }
        // Registers Germany with the shadow, so German counts as available on the TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        backToFront()
        show("Speak").performClick()
        rule.waitForIdle()
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Init must be reported before the screen speaks the sample.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(SAMPLE_SENTENCES["de"], shadowOf(tts).lastSpokenText)
    }
}
