/*
 * Draws the inside of one voice card as a Compose column. At the top is a header with the voice
 * name and a check mark when the voice is installed. Below it is a details line, then either
 * download progress with an install button or an installed label with a second button. Every
 * layout node is built by hand through the composer: open a reusable node, create it or reuse it,
 * set its measure policy, composition locals, key hash and modifier, then close it with end(true)
 * in reverse order of opening. Click handlers are cached in the composer's remembered slots and
 * rebuilt only when the callbacks they capture change. The shared progressState and
 * downloadingState are read here and passed on to the click handler and the button content.
 */
package com.calrivik.speech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import com.calrivik.library.ui.DynamicThemeKt
import com.calrivik.speech.util.TtsVoiceUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the voice, the coroutine scope, the three callbacks and the two download states, so the
 * body can run with only the column scope, composer and flags. function and function1 go to the
 * download click handler, and function2 goes to the installed button.
 */
class VoiceCardBody(private val	 state: TtsVoiceUiState, private val	 scope: CoroutineScope, private val	 function: (Boolean) -> Unit, private val	 function1: () -> Unit, private val	 progressState: ParcelableSnapshotMutableIntState, private val	 downloadingState: MutableState<Boolean>, private val	 function2: () -> Unit):
    Function3<ColumnScope, Composer?, Int, Unit> {
    // Card content for one voice: name row, details line, then download progress and install button or the installed actions.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer?,
        flags: Int
    ) {
        val composer1 = composer as GapComposer
        // Runs the body only when the composer reports that the inputs need it; otherwise
        // skipToGroupEnd keeps what was drawn last time.
        if (composer1.shouldExecute((flags and 0x11) != 16, flags and 1)) {
            val companion = Modifier.Companion
            val element = SizeKt.FillWholeMaxWidth
            // The outer column fills the card width with 12 dp padding, and its children sit 6 dp
            // apart.
            val modifier = SpacerKt.padding_3ABfNKs(element, 12.0f)
            val aligned = Arrangement.SpacedAligned(6.0f, `Arrangement$$ExternalSyntheticLambda0`(0.toByte()))
            val policy = ColumnKt.columnMeasurePolicy(aligned, composer1, 6)
            val hashCode = composer1.compositeKeyHashCode.hashCode()
            val map = composer1.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer1, modifier)
            val constructor = ComposeUiNode.Companion.Constructor
            // Every node follows the same order: open it, create it on first insertion or reuse
            // the existing one, then apply policy, locals, key hash and modifier; each node opened
            // this way must later be closed by a matching end(true).
            composer1.startReusableNode()
            if (composer1.inserting) {
                composer1.createNode(constructor)
            } else {
                composer1.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer1, policy, setMeasurePolicy)
            val setCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer1, map, setCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            Updater.set_impl(composer1, hashCode, setCompositeKeyHash)
            val applyOnDeactivated = ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion
            Updater.reconcile_impl(composer1, applyOnDeactivated)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer1, modifier1, setModifier)

            val spaceBetween = SpacerKt.SpaceBetween
            val vertical = Alignment.Companion.CenterVertically
            // The header row pushes its children to both ends and centers them vertically.
            val policy1 = RowKt.rowMeasurePolicy(spaceBetween, vertical, composer1, 54)
            val hashCode1 = composer1.compositeKeyHashCode.hashCode()
            val map1 = composer1.currentCompositionLocalScope()
            val modifier2 = AbsoluteAlignment.materializeModifier(composer1, element)
            composer1.startReusableNode()
            if (composer1.inserting) {
                composer1.createNode(constructor)
            } else {
                composer1.useNode()
            }
            Updater.set_impl(composer1, policy1, setMeasurePolicy)
            Updater.set_impl(composer1, map1, setCompositionLocals)
            Updater.set_impl(composer1, hashCode1, setCompositeKeyHash)
            Updater.reconcile_impl(composer1, applyOnDeactivated)
            Updater.set_impl(composer1, modifier2, setModifier)

            // Weight 1 with fill lets the name column take all the width the header row has left.
            val element1 = LayoutWeightElement(1.0f, true)
            val policy2 = ColumnKt.columnMeasurePolicy(SpacerKt.Top, composer1, 0)
            val hashCode2 = composer1.compositeKeyHashCode.hashCode()
            val map2 = composer1.currentCompositionLocalScope()
            val modifier3 = AbsoluteAlignment.materializeModifier(composer1, element1)
            composer1.startReusableNode()
            if (composer1.inserting) {
                composer1.createNode(constructor)
            } else {
                composer1.useNode()
            }
            Updater.set_impl(composer1, policy2, setMeasurePolicy)
            Updater.set_impl(composer1, map2, setCompositionLocals)
            Updater.set_impl(composer1, hashCode2, setCompositeKeyHash)
            Updater.reconcile_impl(composer1, applyOnDeactivated)
            Updater.set_impl(composer1, modifier3, setModifier)

            // The name row places the name text and, when installed, the check mark side by side
            // from the start.
            val policy3 = RowKt.rowMeasurePolicy(SpacerKt.Start, vertical, composer1, 48)
            val hashCode3 = composer1.compositeKeyHashCode.hashCode()
            val map3 = composer1.currentCompositionLocalScope()
            val modifier4 = AbsoluteAlignment.materializeModifier(composer1, companion)
            composer1.startReusableNode()
            if (composer1.inserting) {
                composer1.createNode(constructor)
            } else {
                composer1.useNode()
            }
            Updater.set_impl(composer1, policy3, setMeasurePolicy)
            Updater.set_impl(composer1, map3, setCompositionLocals)
            Updater.set_impl(composer1, hashCode3, setCompositeKeyHash)
            Updater.reconcile_impl(composer1, applyOnDeactivated)
            Updater.set_impl(composer1, modifier4, setModifier)

            // Read once and used twice: for the check mark here and to choose between download
            // controls and installed actions further down.
            val isInstalled = state.isInstalled
            // The title shows the native name followed by the English name in brackets, so
            // nativeName X and englishName Y give "X (Y)".
            DynamicThemeKt.Text__4IGK_g("${state.nativeName} (${state.englishName})", null, 0L, 0L, FontWeight.SemiBold, 0L, 0L, 0, false, 0, 0,
                CardKt.getTypography(composer1).bodyMedium, composer1, 196608, 65502)
            if (isInstalled) {
                // Each branch opens a replace group with its own key and closes it even when
                // empty, so the slots stay aligned when isInstalled flips between passes.
                composer1.startReplaceGroup(1289255776)
                SpacerKt.Spacer(composer1, SizeKt.width_3ABfNKs(companion))
                DynamicThemeKt.Text__4IGK_g("✓", null, CardKt.getColorScheme(composer1).primary, 0L, null, 0L, 0L,
                    0, false, 0, 0, CardKt.getTypography(composer1).bodySmall, composer1, 6, 65530)
                composer1.end(false)
            } else {
                composer1.startReplaceGroup(1289585399)
                composer1.end(false)
            }
            // Closes the name row; the next two end(true) calls close the name column and then the
            // header row.
            composer1.end(true)
            SpacerKt.Spacer(composer1, SizeKt.height_3ABfNKs(companion, 2.0f))
            // The sample rate is fixed text, not read from state; code "de" with bcp47 "de-DE",
            // quality "low" and size 20 gives "DE • de-DE • low • 22050 Hz • ~20 MB".
            val details = "${state.code.uppercase()} • ${state.bcp47} • ${state.quality} • 22050 Hz • ~${state.sizeEstimateMb} MB"
            val labelSmall = CardKt.getTypography(composer1).labelSmall
            DynamicThemeKt.Text__4IGK_g(details, null, CardKt.getColorScheme(composer1).onSurfaceVariant, 0L, null, 0L, 0L,
                0, false, 0, 0, labelSmall, composer1, 0, 65530)
            composer1.end(true)
            // From here on, content belongs directly to the outer column.
            composer1.end(true)

            // Marks a slot that has never been written, which tells a first composition apart from
            // a cached value.
            val empty = Composer.Companion.Empty
            if (!isInstalled) {
                composer1.startReplaceGroup(-2002642772)
                val progress = progressState.intValue
                // Progress shows while the percentage is strictly between 0 and 100, or while a
                // download is flagged. With 0 and the flag false it is hidden, with 0 and the flag
                // true it shows at 0%, and with 100 and the flag false it is hidden.
                if (progress in 1..99 || downloadingState.value) {
                    composer1.startReplaceGroup(-2002616825)
                    // Cached once; the lambda reads progressState on every call, so it still
                    // follows later updates, e.g. 50 gives 0.5f.
                    var progressLambda = composer1.rememberedValue()
                    if (progressLambda === empty) {
                        progressLambda = { progressState.intValue / 100f }
                        composer1.updateRememberedValue(progressLambda)
                    }
                    ProgressIndicatorKt.LinearProgressIndicator_GJbTh5U(progressLambda as Function0<Float>, element, 0L, 0L, 0, 0.0f, null,
                        composer1, 54)
                    // The percent text reads the same state directly, so 42 gives "Downloading…
                    // 42%".
                    val downloadingText = "Downloading… ${progressState.intValue}%"
                    val labelSmall1 = CardKt.getTypography(composer1).labelSmall
                    DynamicThemeKt.Text__4IGK_g(downloadingText, null, CardKt.getColorScheme(composer1).primary, 0L, null, 0L, 0L, 0,
                        false, 0, 0, labelSmall1, composer1, 0, 65530)
                    composer1.end(false)
                } else {
                    composer1.startReplaceGroup(-2002199751)
                    composer1.end(false)
                }
                // The install button is disabled while downloadingState is true.
                val enabled = !downloadingState.value
                // The non-short-circuit or makes all three comparisons run, so the composer
                // records each current value; the handler is rebuilt if scope, function or
                // function1 differs from the last pass.
                val invalid = composer1.changedInstance(scope) or composer1.changedInstance(function) or composer1.changed(function1)
                var onClick = composer1.rememberedValue()
                if (invalid || onClick === empty) {
                    onClick = LaunchVoiceAction(scope, downloadingState, function1, function)
                    composer1.updateRememberedValue(onClick)
                }
                // The button content is a remembered composable lambda that receives the voice and
                // both download states.
                DynamicThemeKt.Button(onClick as Function0<Unit>, null, enabled, null, null, null, null,
                    Expect_jvmKt.rememberComposableLambda(-1298588769,
                        MainActivityKtExternalSyntheticLambda19(state, downloadingState, progressState, 2.toByte()), composer1),
                    composer1, 100663296, 250)
                composer1.end(false)
            } else {
                composer1.startReplaceGroup(-2001636605)
                // The installed actions row puts the label and button 8 dp apart, centered
                // vertically.
                val policy5 = RowKt.rowMeasurePolicy(Arrangement.SpacedAligned(8.0f,
                    `Arrangement$$ExternalSyntheticLambda0`(0.toByte())), vertical, composer1, 54)
                val hashCode4 = composer1.compositeKeyHashCode.hashCode()
                val map4 = composer1.currentCompositionLocalScope()
                val modifier5 = AbsoluteAlignment.materializeModifier(composer1, companion)
                composer1.startReusableNode()
                if (composer1.inserting) {
                    composer1.createNode(constructor)
                } else {
                    composer1.useNode()
                }
                Updater.set_impl(composer1, policy5, setMeasurePolicy)
                Updater.set_impl(composer1, map4, setCompositionLocals)
                Updater.set_impl(composer1, hashCode4, setCompositeKeyHash)
                Updater.reconcile_impl(composer1, applyOnDeactivated)
                Updater.set_impl(composer1, modifier5, setModifier)
                val labelSmall1 = CardKt.getTypography(composer1).labelSmall
                DynamicThemeKt.Text__4IGK_g("Installed", null, CardKt.getColorScheme(composer1).primary, 0L, null, 0L,
                    0L, 0, false, 0, 0, labelSmall1, composer1, 6, 65530)
                // The handler wrapping function2 is rebuilt only when function2 changes or on
                // first composition.
                val changed = composer1.changed(function2)
                var onClick = composer1.rememberedValue()
                if (changed || onClick === empty) {
                    onClick = ProgressOrAction(function2, 0.toByte())
                    composer1.updateRememberedValue(onClick)
                }
                // This button is always enabled, and its content lambda is shared and takes no
                // state from this card.
                DynamicThemeKt.OutlinedButton(onClick as Function0<Unit>, null, true, null, null, null,
                    MainActivityKt.`lambda$1314013970`, composer1, 1572864)
                // Closes the actions row and then its replace group.
                composer1.end(true)
                composer1.end(false)
            }
            // Closes the outer column opened first.
            composer1.end(true)
        } else {
            composer1.skipToGroupEnd()
        }
    }
}
