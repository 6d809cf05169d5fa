/*
 * The app theme: a light Material colour scheme taken from MesColors, with Material's default
 * typography, which the screens read through MaterialTheme.typography.
 */
package com.lorvetro.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val MesLightColorScheme = lightColorScheme(
    primary = MesColors.primary,
    onPrimary = Color.White,
    primaryContainer = MesColors.primaryContainer,
    onPrimaryContainer = MesColors.primary,
    background = MesColors.background,
    onBackground = MesColors.textPrimary,
    surface = MesColors.surface,
    onSurface = MesColors.textPrimary,
    surfaceVariant = MesColors.surfaceMuted,
    onSurfaceVariant = MesColors.textSecondary,
    outline = MesColors.border,
    error = MesColors.danger,
    errorContainer = MesColors.dangerBg,
)

@Composable
fun MesMobileTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MesLightColorScheme, content = content)
}
