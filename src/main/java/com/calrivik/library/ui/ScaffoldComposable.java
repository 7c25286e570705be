/*
 * Holds the arguments of a Scaffold call so Compose can rerun it. The Function2.invoke bridge
 * casts the raw composer and unboxes the flag. The typed invoke then passes all nine stored values
 * to DynamicThemeKt.Scaffold_zOzJ79U, in the order the constructor received them.
 */
package com.calrivik.library.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScaffoldComposable implements Function2 {
    /**
     * Both colors arrive as the packed long form of a Compose Color.
     */
    public final long $containerColor;
    public final long $contentColor;
    public final ComposableLambdaImpl $content;
    public final Function2<Composer, Integer, Unit> $floatingAction;
    public final int $flags;
    public final Function2<Composer, Integer, Unit> $bottomBar;
    public final Modifier $modifier;
    public final Function2<Composer, Integer, Unit> $snackbar;
    public final Function2<Composer, Integer, Unit> $topBar;

    public ScaffoldComposable(Modifier modifier, Function2<Composer, Integer, Unit> topBar, Function2<Composer, Integer, Unit> bottomBar, Function2<Composer, Integer, Unit> snackbar, Function2<Composer, Integer, Unit> floatingAction, int flags, long containerColor, long contentColor, ComposableLambdaImpl content, int changed) {
        this.$modifier = modifier;
        this.$topBar = topBar;
        this.$bottomBar = bottomBar;
        this.$snackbar = snackbar;
        this.$floatingAction = floatingAction;
        this.$flags = flags;
        this.$containerColor = containerColor;
        this.$contentColor = contentColor;
        this.$content = content;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // The incoming changed value is ignored; a fixed flag value goes through
        // Updater.updateChangedFlags, as in OutlinedButtonComposable.
        DynamicThemeKt.Scaffold_zOzJ79U(this.$modifier, this.$topBar, this.$bottomBar, this.$snackbar, this.$floatingAction, this.$flags, this.$containerColor, this.$contentColor, this.$content, composer, Updater.updateChangedFlags(100663297));
    }
}
