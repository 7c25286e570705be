/*
 * Draws a padded column holding a bold title, a button and up to two lines of text, as the content
 * body of a composable. The column's layout node is created or reused and given its measure
 * policy, locals, key hash and modifier before any child is emitted, and the final end(true)
 * closes that node after all children. The button's click callback is remembered and captures the
 * context and both states. The value of state is shown as highlighted text, and the value of
 * state1 is formatted into the heard string, each only when it is not blank.
 */
package com.calrivik.speech

import android.content.Context
import android.content.res.Resources

import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.`MaterialTheme$Values`
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.`GapComposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntRectKt

import com.calrivik.library.ui.DynamicThemeKt

import kotlin.Function0
import kotlin.Function3

/**
 * Only the button reads enabled. Both states are read during composition, so writing to either one
 * recomposes this body.
 */
class TestSectionBody(
    private val context: Context,
    private val enabled: Boolean,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        // The body runs unless bit 4 of changed is set while bit 0 is clear. For example, changed
        // 16 gives false and lets shouldExecute skip, while 17 or 0 makes it run.
        val shouldRun = (changed and 0x11) != 16
        if (composer.shouldExecute(shouldRun, changed and 1)) {
            val modifier = SpacerKt.padding_3ABfNKs(Modifier.Companion, 16.0f)
            val arrangement = `Arrangement$SpacedAligned`(8.0f, `Arrangement$$ExternalSyntheticLambda0`(0.toByte()))
            val policy = ColumnKt.columnMeasurePolicy(arrangement, composer, 6)
            val keyHash = composer.compositeKeyHashCode.hashCode()
            val locals = composer.currentCompositionLocalScope()
            val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
            val constructor = `ComposeUiNode$Companion`.Constructor
            // A node is created only while the composer is inserting new content. On recomposition
            // the existing node is reused, and the setters below update only the values that
            // differ.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, `ComposeUiNode$Companion`.SetMeasurePolicy)
            Updater.set_impl(composer, locals, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
            Updater.set_impl(composer, keyHash, `ComposeUiNode$Companion`.SetCompositeKeyHash)
            Updater.reconcile_impl(composer, `ComposeUiNode$Companion`.ApplyOnDeactivatedNodeAssertion)
            Updater.set_impl(composer, materialized, `ComposeUiNode$Companion`.SetModifier)
            val title = IntRectKt.stringResource(R.string.try_it, composer)
            DynamicThemeKt.Text__4IGK_g(title, null, 0L, 0L, FontWeight.Bold, 0L, 0L, 0, false, 0, 0, null, composer,
                196608, 131038)
            // The callback is built on first composition and rebuilt only when the context
            // instance changes. Otherwise the stored one is reused, so the button receives the
            // same function object.
            val contextChanged = composer.changedInstance(context)
            var onClick = composer.rememberedValue()
            if (contextChanged || onClick === `Composer$Companion`.Empty) {
                onClick = `GapComposer$$ExternalSyntheticLambda0`(context, state, state1, 6.toByte())
                composer.updateRememberedValue(onClick)
            }
            DynamicThemeKt.Button(onClick as Function0<*>, null, enabled, null, null, null, null,
                MainActivityKt.`_lambda$_1905012899`, composer, 100663296, 250)
            // Each optional line opens a replace group with its own key in both branches, and one
            // shared end closes it. Switching between blank and non-blank therefore swaps the
            // group instead of shifting later slots. A non-String value in the state fails the
            // cast.
            if (!(state.value as String).isBlank()) {
                composer.startReplaceGroup(-711492893)
                DynamicThemeKt.Text__4IGK_g(state.value as String, null,
                    (composer.consume(MaterialThemeKt._localMaterialTheme) as `MaterialTheme$Values`).colorScheme.primary,
                    0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 131066)
            } else {
                composer.startReplaceGroup(-581390346)
            }
            composer.end(false)
            if (!(state1.value as String).isBlank()) {
                composer.startReplaceGroup(-711489928)
                val resources = composer.consume(AndroidCompositionLocals_androidKt.LocalResources) as Resources
                DynamicThemeKt.Text__4IGK_g(resources.getString(R.string.heard, state1.value as String), null, 0L, 0L,
                    null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 131070)
            } else {
                composer.startReplaceGroup(-581309002)
            }
            composer.end(false)
            // Closes the column's node group opened by startReusableNode.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
