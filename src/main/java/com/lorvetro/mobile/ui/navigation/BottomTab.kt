/*
 * Pairs a navigation route string with its display label and vector icon.
 */
package com.lorvetro.mobile.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
