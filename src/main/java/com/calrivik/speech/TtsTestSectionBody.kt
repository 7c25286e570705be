/*
 * Two unrelated composable bodies live in one class and share nine slots, whose meaning depends on
 * which secondary constructor filled them. The list constructor builds the voice test card: a
 * padded column with a bold title, a dropdown over the voices when any exist, a remembered test
 * button and a highlighted status line taken from state3. The text constructor builds the
 * decoration around an outlined text field, wrapping the inner field passed in as the receiver.
 * Each branch casts the slots back to the types its constructor stored.
 */
package com.calrivik.speech

import android.content.Context

import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.`MaterialTheme$Values`
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.`OutlinedTextFieldKt$$ExternalSyntheticLambda0`
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntRectKt

import com.calrivik.library.ui.DynamicThemeKt

import java.io.Serializable

import kotlin.Function0
import kotlin.Function1
import kotlin.Function2
import kotlin.Function3

// With classId 0 the slots hold the voice picker's captures, otherwise the outlined text field's decoration arguments.
class TtsTestSectionBody private constructor(
    private val classId: Byte,
    private val listOrText: Serializable,
    private val enabled: Boolean,
    private val stateOrTransformation: Any?,
    private val mapOrColors: Any?,
    private val contextOrShape: Any?,
    private val state1OrInteractionSource: Any?,
    private val state2OrFirstDecoration: Any?,
    private val state3OrSecondDecoration: Any?,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Stores id 1 and moves colors into the map slot and shape into the context slot, so the
     * argument order here differs from the slot order.
     */
    constructor(
        text: String,
        enabled: Boolean,
        transformation: VisualTransformation,
        interactionSource: MutableInteractionSourceImpl,
        firstDecoration: Function2<*, *, *>,
        secondDecoration: Function2<*, *, *>,
        colors: TextFieldColors,
        shape: Shape,
    ) : this(1, text, enabled, transformation, colors, shape, interactionSource, firstDecoration, secondDecoration)

    /**
     * Stores id 0, placing the list, the context and all four states in the slots the voice branch
     * reads back.
     */
    constructor(
        list: ArrayList<*>,
        state: MutableState<*>,
        map: Map<*, *>,
        context: Context,
        enabled: Boolean,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
    ) : this(0, list, enabled, state, map, context, state1, state2, state3)

    override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val list = listOrText as ArrayList<*>
                val state = stateOrTransformation as MutableState<*>
                val map = mapOrColors as Map<*, *>
                val context = contextOrShape as Context
                val state1 = state1OrInteractionSource as MutableState<*>
                val state2 = state2OrFirstDecoration as MutableState<*>
                val state3 = state3OrSecondDecoration as MutableState<*>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                // The body runs unless bit 4 of changed is set while bit 0 is clear. Changed 16
                // lets shouldExecute skip, and 17 makes it run.
                val shouldRun = (changed and 0x11) != 16
                if (composer.shouldExecute(shouldRun, changed and 1)) {
                    val modifier = SpacerKt.padding_3ABfNKs(Modifier.Companion, 16.0f)
                    val arrangement = `Arrangement$SpacedAligned`(8.0f, `Arrangement$$ExternalSyntheticLambda0`(0.toByte()))
                    val policy = ColumnKt.columnMeasurePolicy(arrangement, composer, 6)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val constructor = `ComposeUiNode$Companion`.Constructor
                    // The column node is created while inserting and reused otherwise. Its policy,
                    // locals, key hash and modifier are set before any child is emitted.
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
                    val title = IntRectKt.stringResource(R.string.try_the_voice, composer)
                    DynamicThemeKt.Text__4IGK_g(title, null, 0L, 0L, FontWeight.Bold, 0L, 0L, 0, false, 0, 0, null,
                        composer, 196608, 131038)
                    val empty = `Composer$Companion`.Empty
                    // An empty list takes the else branch, which opens and closes an empty group
                    // under a different key. This keeps the slots that follow aligned when the
                    // list later gains entries.
                    if (list.isNotEmpty()) {
                        composer.startReplaceGroup(-1859368705)
                        val expanded = state1.value as Boolean
                        var onExpandedChange = composer.rememberedValue()
                        // The expand callback is built on first composition and reused after that,
                        // because nothing here replaces the stored value.
                        if (onExpandedChange === empty) {
                            onExpandedChange = StateCallback(state1, 6.toByte())
                            composer.updateRememberedValue(onExpandedChange)
                        }
                        // The expanded flag comes from state1, read above, so writing to state1
                        // recomposes this body with the new value. The menu content lambda
                        // receives the list, state and state1.
                        CardKt.ExposedDropdownMenuBox(expanded, onExpandedChange as Function1<*, *>, null,
                            Expect_jvmKt.rememberComposableLambda(1628699921,
                                MainActivityKtExternalSyntheticLambda19(list, state, state1, 0.toByte()), composer),
                            composer, 3120)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1857705214)
                        composer.end(false)
                    }
                    // Non-short-circuit or makes all four comparisons run every time. Each changed
                    // call reads and stores a slot value, so skipping one would shift later slots.
                    // Because state2 and state3 are not compared, a new value in them alone does
                    // not rebuild the callback.
                    val inputsChanged = composer.changedInstance(list) or composer.changed(state) or
                        composer.changedInstance(map) or composer.changedInstance(context)
                    var onClick = composer.rememberedValue()
                    if (inputsChanged || onClick === empty) {
                        onClick = VoiceTestAction(list, map, state2, context, state3, state)
                        composer.updateRememberedValue(onClick)
                    }
                    DynamicThemeKt.Button(onClick as Function0<*>, null, enabled, null, null, null, null,
                        MainActivityKt.`_lambda$_628295345`, composer, 100663296, 250)
                    // The status line shows state3 in the theme's primary color only when it is
                    // not blank. Empty or whitespace-only text takes the empty group.
                    if (!(state3.value as String).isBlank()) {
                        composer.startReplaceGroup(-1445342761)
                        DynamicThemeKt.Text__4IGK_g(state3.value as String, null,
                            (composer.consume(MaterialThemeKt._localMaterialTheme) as `MaterialTheme$Values`).colorScheme.primary,
                            0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 131066)
                    } else {
                        composer.startReplaceGroup(-1855899774)
                    }
                    composer.end(false)
                    // Closes the column's node group.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val text = listOrText as String
                val transformation = stateOrTransformation as VisualTransformation
                val interactionSource = state1OrInteractionSource as MutableInteractionSourceImpl
                val firstDecoration = state2OrFirstDecoration as Function2<*, *, *>
                val secondDecoration = state3OrSecondDecoration as Function2<*, *, *>
                val colors = mapOrColors as TextFieldColors
                val shape = contextOrShape as Shape
                // In this branch the receiver is the inner text field composable that the
                // decoration box wraps.
                val innerTextField = receiver as Function2<*, *, *>
                val composer = composerArg as GapComposer
                var changed = changedArg as Int
                // When the low receiver bits of changed are 0, the caller left the receiver's
                // status unknown, so it is compared here. The result is 4 if the instance changed
                // and 2 if it is the same.
                if ((changed and 6) == 0) {
                    changed = changed or if (composer.changedInstance(innerTextField)) 4 else 2
                }
                // The body can be skipped only when the receiver is unchanged (2), bit 4 is set
                // and bit 0 is clear. For example, changed 16 with the same field becomes 18 and
                // may skip. A changed field gives 20, which masks to 16, so the body runs.
                val shouldRun = (changed and 0x13) != 18
                if (composer.shouldExecute(shouldRun, changed and 1)) {
                    val defaults = OutlinedTextFieldDefaults
                    // The shift moves the receiver bits 1 to 3 into bits 4 to 6, the position for
                    // DecorationBox's second argument, and the mask drops everything else; for
                    // example, changed 4 passes 32. The container is a remembered lambda built
                    // from enabled, the interaction source, colors and shape.
                    defaults.DecorationBox(text, innerTextField, enabled, transformation, interactionSource,
                        firstDecoration, secondDecoration, colors, null,
                        Expect_jvmKt.rememberComposableLambda(-656940872,
                            `OutlinedTextFieldKt$$ExternalSyntheticLambda0`(enabled, interactionSource, colors, shape),
                            composer),
                        composer, (changed shl 3) and 0x70)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
