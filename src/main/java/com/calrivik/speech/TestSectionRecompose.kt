/*
 * Re-runs TestSection with the stored enabled flag when a recomposition is requested, passing
 * flags computed from 1 rather than the constructor's changed value.
 */
package com.calrivik.speech

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

import kotlin.Function2

class TestSectionRecompose(changed: Int, private val enabled: Boolean) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        val updateChangedFlags = Updater.updateChangedFlags(1)
        MainActivityKt.TestSection(enabled, composer, updateChangedFlags)
        return Unit
    }
}
