/*
 * Builds a Material 3 color scheme from the device's dynamic system colors and wraps content in an
 * expressive Material theme, plus thin wrappers around common material3 components. The system
 * dark mode setting picks the dark or light scheme. On Android 14 and later each color role is
 * read from the platform's named system color resources; on older versions the roles are mapped
 * from tones of a dynamic tonal palette. The wrapper composables evaluate their defaults (button
 * colors, card colors, scaffold background, text style) from the current MaterialTheme, so they
 * take this theme's colors only when called inside DynamicTheme's content.
 */
package com.calrivik.library.ui

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FabPosition
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TonalPalette
import androidx.compose.material3.Typography
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicTonalPalette
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/** Material theme using the system's dynamic colors, following the system dark mode setting. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DynamicTheme(content: @Composable () -> Unit) {
    // Local composable that assigns tonal palette tones to color roles. The numeric suffix is the
    // palette tone, where a higher tone is lighter, so each role pair keeps contrast by placing
    // its two colors far apart on that scale. For example, dark primary is tone 80 on onPrimary
    // tone 20, while light primary is tone 40 on onPrimary tone 100. Every surface-family role
    // uses the neutralVariant palette rather than neutral, and both branches use the same tones
    // for the fixed roles.
    @Composable
    fun buildColorScheme(colors: TonalPalette, darkTheme: Boolean) =
        if (darkTheme) {
            // In dark mode the surface containers rise in tone from lowest to highest: 4, 10, 12,
            // 17, 22. surfaceDim and background sit at 6, and surfaceBright sits above them all at
            // 24. Inverse roles use light-mode tones, for example inversePrimary 40 and
            // inverseSurface 90.
            darkColorScheme(
                primary = colors.primary80,
                onPrimary = colors.primary20,
                primaryContainer = colors.primary30,
                onPrimaryContainer = colors.primary90,
                inversePrimary = colors.primary40,
                secondary = colors.secondary80,
                onSecondary = colors.secondary20,
                secondaryContainer = colors.secondary30,
                onSecondaryContainer = colors.secondary90,
                tertiary = colors.tertiary80,
                onTertiary = colors.tertiary20,
                tertiaryContainer = colors.tertiary30,
                onTertiaryContainer = colors.tertiary90,
                background = colors.neutralVariant6,
                onBackground = colors.neutralVariant90,
                surface = colors.neutralVariant6,
                onSurface = colors.neutralVariant90,
                surfaceVariant = colors.neutralVariant30,
                onSurfaceVariant = colors.neutralVariant80,
                inverseSurface = colors.neutralVariant90,
                inverseOnSurface = colors.neutralVariant20,
                surfaceTint = colors.primary80,
                outline = colors.neutralVariant60,
                outlineVariant = colors.neutralVariant30,
                scrim = colors.neutralVariant0,
                surfaceBright = colors.neutralVariant24,
                surfaceContainer = colors.neutralVariant12,
                surfaceContainerHigh = colors.neutralVariant17,
                surfaceContainerHighest = colors.neutralVariant22,
                surfaceContainerLow = colors.neutralVariant10,
                surfaceContainerLowest = colors.neutralVariant4,
                surfaceDim = colors.neutralVariant6,
                primaryFixed = colors.primary90,
                primaryFixedDim = colors.primary80,
                onPrimaryFixed = colors.primary10,
                onPrimaryFixedVariant = colors.primary30,
                secondaryFixed = colors.secondary90,
                secondaryFixedDim = colors.secondary80,
                onSecondaryFixed = colors.secondary10,
                onSecondaryFixedVariant = colors.secondary30,
                tertiaryFixed = colors.tertiary90,
                tertiaryFixedDim = colors.tertiary80,
                onTertiaryFixed = colors.tertiary10,
                onTertiaryFixedVariant = colors.tertiary30,
            )
        } else {
            // In light mode the container ladder runs the other way, from 100 at lowest down to 90
            // at highest. surfaceBright equals surface at 98, and surfaceDim is darker at 87.
            // Scrim is tone 0 in both branches, and outline is 50 here against 60 in dark mode.
            lightColorScheme(
                primary = colors.primary40,
                onPrimary = colors.primary100,
                primaryContainer = colors.primary90,
                onPrimaryContainer = colors.primary10,
                inversePrimary = colors.primary80,
                secondary = colors.secondary40,
                onSecondary = colors.secondary100,
                secondaryContainer = colors.secondary90,
                onSecondaryContainer = colors.secondary10,
                tertiary = colors.tertiary40,
                onTertiary = colors.tertiary100,
                tertiaryContainer = colors.tertiary90,
                onTertiaryContainer = colors.tertiary10,
                background = colors.neutralVariant98,
                onBackground = colors.neutralVariant10,
                surface = colors.neutralVariant98,
                onSurface = colors.neutralVariant10,
                surfaceVariant = colors.neutralVariant90,
                onSurfaceVariant = colors.neutralVariant30,
                inverseSurface = colors.neutralVariant20,
                inverseOnSurface = colors.neutralVariant95,
                surfaceTint = colors.primary40,
                outline = colors.neutralVariant50,
                outlineVariant = colors.neutralVariant80,
                scrim = colors.neutralVariant0,
                surfaceBright = colors.neutralVariant98,
                surfaceContainer = colors.neutralVariant94,
                surfaceContainerHigh = colors.neutralVariant92,
                surfaceContainerHighest = colors.neutralVariant90,
                surfaceContainerLow = colors.neutralVariant96,
                surfaceContainerLowest = colors.neutralVariant100,
                surfaceDim = colors.neutralVariant87,
                primaryFixed = colors.primary90,
                primaryFixedDim = colors.primary80,
                onPrimaryFixed = colors.primary10,
                onPrimaryFixedVariant = colors.primary30,
                secondaryFixed = colors.secondary90,
                secondaryFixedDim = colors.secondary80,
                onSecondaryFixed = colors.secondary10,
                onSecondaryFixedVariant = colors.secondary30,
                tertiaryFixed = colors.tertiary90,
                tertiaryFixedDim = colors.tertiary80,
                onTertiaryFixed = colors.tertiary10,
                onTertiaryFixedVariant = colors.tertiary30,
            )
        }
    // Local composable that fills every role from the android.R.color.system_* resources, which
    // exist only from API 34, so the caller gates it on SDK_INT. Each Context.getColor returns a
    // packed ARGB Int, which Color(Int) wraps. Scrim is not passed here, so the library's default
    // scrim applies, unlike in buildColorScheme.
    @Composable
    fun buildNewColorScheme(context: Context, dark: Boolean) =
        if(dark) {
            // The inverse roles read the opposite-mode resources, for example inversePrimary from
            // system_primary_light and inverseSurface from system_surface_light. surfaceTint reads
            // the same resource as primary.
            darkColorScheme(
                primary = Color(context.getColor(android.R.color.system_primary_dark)),
                onPrimary = Color(context.getColor(android.R.color.system_on_primary_dark)),
                primaryContainer = Color(context.getColor(android.R.color.system_primary_container_dark)),
                onPrimaryContainer = Color(context.getColor(android.R.color.system_on_primary_container_dark)),
                inversePrimary = Color(context.getColor(android.R.color.system_primary_light)),
                secondary = Color(context.getColor(android.R.color.system_secondary_dark)),
                onSecondary = Color(context.getColor(android.R.color.system_on_secondary_dark)),
                secondaryContainer = Color(context.getColor(android.R.color.system_secondary_container_dark)),
                onSecondaryContainer = Color(context.getColor(android.R.color.system_on_secondary_container_dark)),
                tertiary = Color(context.getColor(android.R.color.system_tertiary_dark)),
                onTertiary = Color(context.getColor(android.R.color.system_on_tertiary_dark)),
                tertiaryContainer = Color(context.getColor(android.R.color.system_tertiary_container_dark)),
                onTertiaryContainer = Color(context.getColor(android.R.color.system_on_tertiary_container_dark)),
                background = Color(context.getColor(android.R.color.system_background_dark)),
                onBackground = Color(context.getColor(android.R.color.system_on_background_dark)),
                surface = Color(context.getColor(android.R.color.system_surface_dark)),
                onSurface = Color(context.getColor(android.R.color.system_on_surface_dark)),
                surfaceVariant = Color(context.getColor(android.R.color.system_surface_variant_dark)),
                onSurfaceVariant = Color(context.getColor(android.R.color.system_on_surface_variant_dark)),
                inverseSurface = Color(context.getColor(android.R.color.system_surface_light)),
                inverseOnSurface = Color(context.getColor(android.R.color.system_on_surface_light)),
                surfaceTint = Color(context.getColor(android.R.color.system_primary_dark)),
                outline = Color(context.getColor(android.R.color.system_outline_dark)),
                outlineVariant = Color(context.getColor(android.R.color.system_outline_variant_dark)),
                surfaceBright = Color(context.getColor(android.R.color.system_surface_bright_dark)),
                surfaceContainer = Color(context.getColor(android.R.color.system_surface_container_dark)),
                surfaceContainerHigh = Color(context.getColor(android.R.color.system_surface_container_high_dark)),
                surfaceContainerHighest = Color(context.getColor(android.R.color.system_surface_container_highest_dark)),
                surfaceContainerLow = Color(context.getColor(android.R.color.system_surface_container_low_dark)),
                surfaceContainerLowest = Color(context.getColor(android.R.color.system_surface_container_lowest_dark)),
                surfaceDim = Color(context.getColor(android.R.color.system_surface_dim_dark)),
                primaryFixed = Color(context.getColor(android.R.color.system_primary_fixed)),
                primaryFixedDim = Color(context.getColor(android.R.color.system_primary_fixed_dim)),
                onPrimaryFixed = Color(context.getColor(android.R.color.system_on_primary_fixed)),
                onPrimaryFixedVariant = Color(context.getColor(android.R.color.system_on_primary_fixed_variant)),
                secondaryFixed = Color(context.getColor(android.R.color.system_secondary_fixed)),
                secondaryFixedDim = Color(context.getColor(android.R.color.system_secondary_fixed_dim)),
                onSecondaryFixed = Color(context.getColor(android.R.color.system_on_secondary_fixed)),
                onSecondaryFixedVariant = Color(context.getColor(android.R.color.system_on_secondary_fixed_variant)),
                tertiaryFixed = Color(context.getColor(android.R.color.system_tertiary_fixed)),
                tertiaryFixedDim = Color(context.getColor(android.R.color.system_tertiary_fixed_dim)),
                onTertiaryFixed = Color(context.getColor(android.R.color.system_on_tertiary_fixed)),
                onTertiaryFixedVariant = Color(context.getColor(android.R.color.system_on_tertiary_fixed_variant)),
            )
        } else {
            // This mirrors the dark branch, with every mode-specific resource switched to its
            // _light variant and the inverse roles taken from _dark. The fixed roles read the same
            // mode-independent resources as in the dark branch.
            lightColorScheme(
                primary = Color(context.getColor(android.R.color.system_primary_light)),
                onPrimary = Color(context.getColor(android.R.color.system_on_primary_light)),
                primaryContainer = Color(context.getColor(android.R.color.system_primary_container_light)),
                onPrimaryContainer = Color(context.getColor(android.R.color.system_on_primary_container_light)),
                inversePrimary = Color(context.getColor(android.R.color.system_primary_dark)),
                secondary = Color(context.getColor(android.R.color.system_secondary_light)),
                onSecondary = Color(context.getColor(android.R.color.system_on_secondary_light)),
                secondaryContainer = Color(context.getColor(android.R.color.system_secondary_container_light)),
                onSecondaryContainer = Color(context.getColor(android.R.color.system_on_secondary_container_light)),
                tertiary = Color(context.getColor(android.R.color.system_tertiary_light)),
                onTertiary = Color(context.getColor(android.R.color.system_on_tertiary_light)),
                tertiaryContainer = Color(context.getColor(android.R.color.system_tertiary_container_light)),
                onTertiaryContainer = Color(context.getColor(android.R.color.system_on_tertiary_container_light)),
                background = Color(context.getColor(android.R.color.system_background_light)),
                onBackground = Color(context.getColor(android.R.color.system_on_background_light)),
                surface = Color(context.getColor(android.R.color.system_surface_light)),
                onSurface = Color(context.getColor(android.R.color.system_on_surface_light)),
                surfaceVariant = Color(context.getColor(android.R.color.system_surface_variant_light)),
                onSurfaceVariant = Color(context.getColor(android.R.color.system_on_surface_variant_light)),
                inverseSurface = Color(context.getColor(android.R.color.system_surface_dark)),
                inverseOnSurface = Color(context.getColor(android.R.color.system_on_surface_dark)),
                surfaceTint = Color(context.getColor(android.R.color.system_primary_light)),
                outline = Color(context.getColor(android.R.color.system_outline_light)),
                outlineVariant = Color(context.getColor(android.R.color.system_outline_variant_light)),
                surfaceBright = Color(context.getColor(android.R.color.system_surface_bright_light)),
                surfaceContainer = Color(context.getColor(android.R.color.system_surface_container_light)),
                surfaceContainerHigh = Color(context.getColor(android.R.color.system_surface_container_high_light)),
                surfaceContainerHighest = Color(context.getColor(android.R.color.system_surface_container_highest_light)),
                surfaceContainerLow = Color(context.getColor(android.R.color.system_surface_container_low_light)),
                surfaceContainerLowest = Color(context.getColor(android.R.color.system_surface_container_lowest_light)),
                surfaceDim = Color(context.getColor(android.R.color.system_surface_dim_light)),
                primaryFixed = Color(context.getColor(android.R.color.system_primary_fixed)),
                primaryFixedDim = Color(context.getColor(android.R.color.system_primary_fixed_dim)),
                onPrimaryFixed = Color(context.getColor(android.R.color.system_on_primary_fixed)),
                onPrimaryFixedVariant = Color(context.getColor(android.R.color.system_on_primary_fixed_variant)),
                secondaryFixed = Color(context.getColor(android.R.color.system_secondary_fixed)),
                secondaryFixedDim = Color(context.getColor(android.R.color.system_secondary_fixed_dim)),
                onSecondaryFixed = Color(context.getColor(android.R.color.system_on_secondary_fixed)),
                onSecondaryFixedVariant = Color(context.getColor(android.R.color.system_on_secondary_fixed_variant)),
                tertiaryFixed = Color(context.getColor(android.R.color.system_tertiary_fixed)),
                tertiaryFixedDim = Color(context.getColor(android.R.color.system_tertiary_fixed_dim)),
                onTertiaryFixed = Color(context.getColor(android.R.color.system_on_tertiary_fixed)),
                onTertiaryFixedVariant = Color(context.getColor(android.R.color.system_on_tertiary_fixed_variant)),
            )
        }
    // isSystemInDarkTheme reads the current configuration's UI mode, so a change to the system
    // setting recomposes this function and rebuilds the scheme.
    val darkTheme = isSystemInDarkTheme()
    // Android 14+ exposes the full set of dynamic color roles; older versions derive them from the tonal palette.
    @Suppress("KotlinConstantConditions")
    val newDynamicColorScheme = if(SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Colors are read from LocalContext during composition. The scheme is not remembered, so
        // it is rebuilt, with one resource lookup per role, on every recomposition of
        // DynamicTheme.
        buildNewColorScheme(
            context = LocalContext.current,
            dark = darkTheme,
        )
    } else {
        // dynamicTonalPalette builds the five tonal palettes from the system's dynamic accent
        // colors. buildColorScheme then selects fixed tones from them, so the result depends on
        // the wallpaper-derived palette rather than on the named color resources.
        buildColorScheme(
            colors = dynamicTonalPalette(LocalContext.current),
            darkTheme = darkTheme,
        )
    }
    // Both branches yield a ColorScheme for this expressive theme. Typography() supplies the
    // library default type scale, so no custom fonts are applied. Anything in content that reads
    // MaterialTheme.colorScheme receives the scheme built above.
    MaterialExpressiveTheme(
        colorScheme = newDynamicColorScheme,
        typography = Typography(),
        content = content,
    )
}

/**
 * Drop-in replacement for the material3 Button with the same defaults, except that the border is
 * fixed to null and interactionSource is not exposed. Default arguments are evaluated at the call
 * site, so ButtonDefaults.buttonColors() resolves against the theme active there.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    elevation: ButtonElevation? = ButtonDefaults.buttonElevation(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The fully qualified name is required because this file declares its own Button; an
    // unqualified call would resolve to this wrapper and recurse.
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = elevation,
        border = null,
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * Card wrapper that exposes shape, colors and elevation but no border, so the library's default
 * border applies, and no click handling.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    shape: Shape = CardDefaults.shape,
    colors: CardColors = CardDefaults.cardColors(),
    elevation: CardElevation = CardDefaults.cardElevation(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The call is qualified so that it does not resolve to the Card wrapper declared in this file.
    androidx.compose.material3.Card(
        modifier = modifier,
        shape = shape,
        colors = colors,
        elevation = elevation,
        content = content,
    )
}

/**
 * OutlinedButton wrapper without elevation or border parameters. Its outline therefore comes from
 * the library default, and outlinedButtonColors() supplies a transparent container resolved
 * against the current theme.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The call is qualified so that it targets material3 rather than this file's OutlinedButton.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * Scaffold wrapper whose container defaults to the theme's background. contentColorFor maps that
 * to the matching on-color, for example background to onBackground, so text inside gets readable
 * contrast by default. The PaddingValues passed to content holds the space taken by the top and
 * bottom bars, and callers must apply it to avoid drawing under them. contentWindowInsets is not
 * exposed, so the library default is used.
 */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(containerColor),
    content: @Composable (PaddingValues) -> Unit,
) {
    // All slots are forwarded unchanged; empty lambdas for the bars and the FAB mean those areas
    // take no space.
    androidx.compose.material3.Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        floatingActionButtonPosition = floatingActionButtonPosition,
        containerColor = containerColor,
        contentColor = contentColor,
        content = content,
    )
}

/**
 * Text wrapper exposing a subset of the material3 parameters. fontStyle, fontFamily, textAlign,
 * textDecoration and onTextLayout are not forwarded and keep the library defaults. An unspecified
 * color or size falls back to the style and then to the local content color. maxLines defaults to
 * Int.MAX_VALUE, which means no line limit.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    style: TextStyle = LocalTextStyle.current,
) {
    // The call is qualified so that it reaches material3 Text instead of recursing into this
    // wrapper.
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        style = style,
    )
}
