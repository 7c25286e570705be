package com.calrivik.speech

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda

// Draws the step card again with the same arguments when it is recomposed.
internal class StepCardRecompose(private val index: Int, private val label: String,
                                      private val done: Boolean,
                                      private val content: ComposableLambda
) {
    @Composable
    operator fun invoke() {
        // Index, label, done flag and content are passed through unchanged, so the recomposed card
        // matches the earlier one.
        StepCard(index, label, done, content)
    }
}
