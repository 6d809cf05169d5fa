/*
 * Holds the app's fixed palette. Screens read these colours directly, and MesMobileTheme builds
 * the Material colour scheme from them. Each *Bg colour is the light background paired with the
 * status colour of the same name.
 */
package com.lorvetro.mobile.ui.theme

import androidx.compose.ui.graphics.Color

object MesColors {
    val primary = Color(0xFF1E5EB8)
    val primaryContainer = Color(0xFFDCE8FA)
    val background = Color(0xFFF3F5F8)
    val surface = Color(0xFFFFFFFF)
    val surfaceMuted = Color(0xFFEEF1F5)
    val border = Color(0xFFDDE2E8)
    val textPrimary = Color(0xFF1B2430)
    val textSecondary = Color(0xFF5B6776)
    val textMuted = Color(0xFF8C96A3)
    val success = Color(0xFF1E8E4F)
    val successBg = Color(0xFFE3F4EA)
    val warning = Color(0xFFB86E00)
    val warningBg = Color(0xFFFDF1DC)
    val danger = Color(0xFFD0342C)
    val dangerBg = Color(0xFFFCE5E3)
    val info = Color(0xFF1677C8)
    val infoBg = Color(0xFFE2F0FB)
}
