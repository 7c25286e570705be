/*
 * A one-argument callable over a shared state: kind 0 registers a dispose hook that shuts down a
 * TextToSpeech held in the state, kinds 1 and 2 call a function stored in the state, kinds 3 to 5
 * store LayoutCoordinates, and other kinds flip a Boolean.
 */
package com.calrivik.speech

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class StateCallback(
    private val state: MutableState<Any?>,
    private val kind: Byte
) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind.toInt()) {
            // The safe cast turns disposal into a no-op when the state holds no TextToSpeech.
            0 -> return (value as DisposableEffectScope).onDispose {
                (state.value as? TextToSpeech)?.shutdown()
            }
            1 -> return (state.value as (Float) -> Float)(value as Float)
            2 -> {
                (state.value as (Offset) -> Unit)(value as Offset)
                return Unit
            }
            3 -> {
                state.value = value as LayoutCoordinates
                return Unit
            }
            4 -> {
                state.value = value as LayoutCoordinates
                return Unit
            }
            5 -> {
                state.value = value as LayoutCoordinates
                return Unit
            }
            else -> {
                state.value = !(state.value as Boolean)
                return Unit
            }
        }
    }
}
