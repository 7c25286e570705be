/*
 * The run shows the screen once and returns at that point unless labels were given. For each label
 * it presses the button, answers any new permission request, reports an activity the press
 * started, and routes the two test buttons to the app's own services. It then waits until no
 * progress bar remains. The granted field keeps grantPermissionRequest from answering the same
 * request twice across presses. The tall screen qualifier lets more of the scrolling setup screen
 * fit in each capture.
 */
package com.calrivik.speech

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calrivik.speech.tts.PiperTtsService
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts the app in its host here, Robolectric: launches MainActivity, prints each text the screen
 * shows, top to bottom, and writes a PNG of the screen to target/screen.png. With -Dclick="A,B"
 * it then presses the buttons labelled A, B (the first of each label), waiting for each to
 * settle, and prints and draws the screen again (target/screen-after.png).
 * Robolectric stands in for the system's parts: it answers a permission request as granted, and
 * since its SpeechRecognizer and TextToSpeech reach no service, this runner hands their calls to
 * the app's own WhisperRecognitionService and PiperTtsService, as the system would.
 * Not a test: `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` runs it (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1700dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        show("screen")
        // "A, ,B" gives ["A", "B"]: labels are trimmed and blanks dropped, so an absent property
        // gives an empty list.
        val clicks = System.getProperty("click").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (clicks.isEmpty()) return
        for (label in clicks) {
            println("> press \"$label\"")
            // Matches the merged tree, so a button whose label is a child text node still matches.
            // Index 0 throws if no such button exists.
            val button = rule.onAllNodes(hasText(label) and hasClickAction(), useUnmergedTree = false)[0]
            // Scrolling first brings an off-screen button into view before it is clicked.
            button.performScrollTo().performClick()
            rule.waitForIdle()
            grantPermissionRequest()
            // nextStartedActivity removes the intent it returns, so each started activity is
            // reported once.
            shadowOf(rule.activity.application).nextStartedActivity?.let { println("  opens ${it.action}") }
            // These two labels start work through Robolectric's shadows, which reach no service,
            // so the calls are handed on here.
            if (label == "Start listening") recognizeThroughService()
            if (label == "Speak") speakThroughEngine()
            // Downloads and engines work off the main thread: wait until no progress bar is left.
            Thread.sleep(300)
            // Holds each download status already printed, so a status that stays on screen across
            // polls prints only once.
            val seen = mutableSetOf<String>()
            // Polls for up to 60 s. waitUntil throws if progress bars are still present at the
            // deadline, which ends the run.
            rule.waitUntil(60_000) {
                rule.waitForIdle()
                rule.onAllNodes(hasText("Downloading… ", substring = true)).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
                    .filter { seen.add(it) }.forEach { println("  $it") }
                // The condition is true once no node carries progress bar range info, whether
                // determinate or not.
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                    .fetchSemanticsNodes().isEmpty()
            }
            // A further pause and idle let work that finished with the last progress bar update
            // the screen before the next press.
            Thread.sleep(500)
            rule.waitForIdle()
        }
        show("screen-after")
    }

    /**
     * The last permission request answered, compared by identity, since lastRequestedPermission
     * keeps returning the same request.
     */
    private var granted: Any? = null

    private fun grantPermissionRequest() {
        // Nothing requested yet means there is nothing to grant.
        val request = shadowOf(rule.activity).lastRequestedPermission ?: return
        if (request === granted) return
        granted = request
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        // The result is delivered by hand, with every permission granted, as the system would
        // after its dialog.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** The recognizer's calls go to WhisperRecognitionService; its answers back to the screen. */
    private fun recognizeThroughService() {
        // The shadow of the recognizer the screen created, whose listener the screen is waiting
        // on.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val service = Robolectric.buildService(WhisperRecognitionService::class.java).create().get()
        // IRecognitionListener is not public API, so it is loaded by name and implemented through
        // a dynamic proxy.
        val type = Class.forName("android.speech.IRecognitionListener")
        val listener = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "onEndOfSpeech" -> recognizer.triggerOnEndOfSpeech()
                "onResults" -> recognizer.triggerOnResults(args[0] as Bundle)
                "onError" -> recognizer.triggerOnError(args[0] as Int)
            }
            // The forwarded listener methods return nothing, so null suits them all. Calls other
            // than the three listed are ignored.
            null
        }
        // The Callback constructor is not public. It is picked by shape, three parameters with the
        // listener type second, and made accessible.
        val callback = RecognitionService.Callback::class.java.declaredConstructors
            .first { it.parameterCount == 3 && it.parameterTypes[1] == type }.apply { isAccessible = true }
        // The service receives the same intent the screen gave its recognizer, so it sees the
        // requested language.
        service.onStartListening(recognizer.lastRecognizerIntent, callback.newInstance(service, listener, null) as RecognitionService.Callback)
    }

    /** The voice test's engine is PiperTtsService: its languages, its start and its speech. */
    private fun speakThroughEngine() {
        // No TextToSpeech was created, for instance with no voice installed, so there is nothing
        // to route.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        val service = Robolectric.buildService(PiperTtsService::class.java).create().get()
        // Binding with the engine's service action gives the binder that answers the framework's
        // language queries.
        val binder = service.onBind(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))!!
        val available = binder.javaClass.getMethod("isLanguageAvailable", String::class.java, String::class.java, String::class.java)
        // Only locales with a country and no variant are asked, since the query passes an empty
        // variant.
        for (locale in Locale.getAvailableLocales().filter { it.country.isNotEmpty() && it.variant.isEmpty() }) {
            // A call that throws becomes -2, which never equals LANG_COUNTRY_AVAILABLE.
            val answer = runCatching { available.invoke(binder, locale.isO3Language, locale.isO3Country, "") as Int }
            // The shadow then reports exactly the locales the engine accepts at country level.
            if (answer.getOrDefault(-2) == TextToSpeech.LANG_COUNTRY_AVAILABLE) ShadowTextToSpeech.addLanguageAvailability(locale)
        }
        // Init is reported only after the languages are registered, so the screen's init handling
        // sees them.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Returns here when the screen spoke nothing after init.
        val text = shadowOf(tts).lastSpokenText ?: return
        val locale = shadowOf(tts).currentLanguage
        val request = SynthesisRequest(text, Bundle())
        // setLanguage is hidden, so reflection sets the request's ISO3 language and country from
        // the TTS's current locale.
        SynthesisRequest::class.java.getDeclaredMethod("setLanguage", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(request, locale.isO3Language, locale.isO3Country, "")
        var bytes = 0
        var rate = 0
        service.onSynthesizeText(request, object : SynthesisCallback {
            override fun getMaxBufferSize() = 8192
            // Returning 0 reports success and records the rate the engine chose.
            override fun start(sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Int { rate = sampleRateInHz; return 0 }
            // Only the byte count is kept. For 16-bit PCM, two bytes make one sample.
            override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int): Int { bytes += length; return 0 }
            override fun done() = 0
            override fun error() { println("engine: error") }
            override fun error(errorCode: Int) = error()
            // Counts as started once start() has recorded a nonzero rate.
            override fun hasStarted() = rate != 0
            override fun hasFinished() = false
        })
        println("engine: \"$text\" -> $bytes bytes of 16-bit PCM at $rate Hz")
    }

    private fun show(name: String) {
        rule.waitForIdle()
        // The unmerged tree gives each text node separately, so nested texts print in screen order
        // rather than merged.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            or SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true).fetchSemanticsNodes()
        println("---- $name ----")
        texts.forEach { node ->
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        val png = File("target/$name.png")
        // The path is relative to the working directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("---- wrote ${png.absolutePath}")
    }
}
