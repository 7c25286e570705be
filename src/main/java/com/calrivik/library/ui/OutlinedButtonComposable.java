/*
 * Captures the arguments of an OutlinedButton call so Compose can rerun that call later. The
 * constructor stores each argument in a final field. The generic Function2.invoke bridge unboxes
 * the composer and the flag, and the typed invoke then passes every stored field to
 * DynamicThemeKt.OutlinedButton with the current composer.
 */
package com.calrivik.library.ui;

import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.material3.ButtonColors;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OutlinedButtonComposable implements Function2 {
    public final ButtonColors $colors;
    public final ComposableLambdaImpl $content;
    public final PaddingValues $contentPadding;
    public final boolean $enabled;
    public final Function0<Unit> $onClick;
    public final Modifier $modifier;
    public final Shape $shape;

    /**
     * The trailing changed argument is not stored; the replay supplies its own fixed flag value
     * instead.
     */
    public OutlinedButtonComposable(Function0<Unit> onClick, Modifier modifier, boolean enabled, Shape shape, ButtonColors buttonColors, PaddingValues paddingValues, ComposableLambdaImpl content, int changed) {
        this.$onClick = onClick;
        this.$modifier = modifier;
        this.$enabled = enabled;
        this.$shape = shape;
        this.$colors = buttonColors;
        this.$contentPadding = paddingValues;
        this.$content = content;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        // A composer that is not a Composer, or a flag that is not a Number, fails here with a
        // ClassCastException.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        DynamicThemeKt.OutlinedButton(this.$onClick, this.$modifier, this.$enabled, this.$shape, this.$colors, this.$contentPadding, this.$content, composer, Updater.updateChangedFlags(1572865));
    }
}
