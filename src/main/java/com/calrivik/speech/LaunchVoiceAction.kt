/*
 * A no-argument callable that sets the running flag to true, then launches runVoiceTest in the
 * given scope with the action, result callback and flag.
 */
package com.calrivik.speech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchVoiceAction(
    private val scope: CoroutineScope,
    private val running: MutableState<Boolean>,
    private val action: () -> Unit,
    private val onResult: (String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        running.value = true
        scope.launch { runVoiceTest(action, onResult, running) }
    }
}
