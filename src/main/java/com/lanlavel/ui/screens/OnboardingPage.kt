/*
 * Holds one onboarding page's icon, text and whether it shows a folder picker.
 */
package com.lanlavel.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class OnboardingPage(
    val icon: ImageVector,
    val title: String,
    val description: String,
    val showFolderPicker: Boolean = false
)
