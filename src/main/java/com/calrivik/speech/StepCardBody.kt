/*
 * Draws the inside of one setup step card: a title line, then the step's own content, spaced 8 dp
 * apart within a 16 dp inset. Number, label, done flag and content are fixed at construction.
 * invoke accepts the card's ColumnScope but does not use it.
 */
package com.calrivik.speech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Body of a step card: a numbered bold title, ticked and in the primary colour once the step is done,
// followed by the step's own content.
internal class StepCardBody(private val index: Int, private val label: String,
                                      private val done: Boolean,
                                      private val content: ComposableLambda
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // For index 2, label "Microphone access" and done true, this shows "2. Microphone
            // access  ✓", with two spaces before the tick. When not done, the tick is left out and
            // the onSurface colour is used.
            Text(
                text = "$index. $label${if (done) "  ✓" else ""}",
                color = if (done) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )
            // The content runs with the current composer, so it is composed inside this column
            // below the title.
            content.invoke(currentComposer, 0)
        }
    }
}
