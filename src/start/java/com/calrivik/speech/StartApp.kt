package com.calrivik.speech

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here, Robolectric: launches MainActivity, prints each text the screen
 * shows, top to bottom, and writes a PNG of the screen to target/screen.png. With -Dclick="A,B"
 * it then presses the buttons labelled A, B (the first one not yet pressed of each label), waiting
 * for each to settle, and prints and draws the screen again (target/screen-after.png).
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
        val clicks = System.getProperty("click").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (clicks.isEmpty()) return
        for (label in clicks) {
            println("> press \"$label\"")
            val button = rule.onAllNodes(hasText(label) and hasClickAction(), useUnmergedTree = false)[0]
            button.performScrollTo().performClick()
            // Downloads and engines work off the main thread: wait until no progress bar is left.
            Thread.sleep(300)
            rule.waitUntil(60_000) {
                rule.waitForIdle()
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                    .fetchSemanticsNodes().isEmpty()
            }
            Thread.sleep(500)
            rule.waitForIdle()
        }
        show("screen-after")
    }

    private fun show(name: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
        println("---- $name ----")
        texts.forEach { node -> node.config[SemanticsProperties.Text].forEach { println(it.text) } }
        val png = File("target/$name.png")
        rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("---- wrote ${png.absolutePath}")
    }
}
