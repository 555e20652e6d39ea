package com.lanlavel.ui.theme

// ═══════════════════════════════════════════════════════════════════
// Theme Mode
// ═══════════════════════════════════════════════════════════════════

/**
 * The three theme choices exposed to the user.
 *
 * - [SYSTEM]  — Follow the device's system-level dark/light setting.
 * - [LIGHT]   — Always use the Light theme.
 * - [DARK]    — Always use the Dark theme.
 */
enum class AppThemeMode {
    /**
     * Declaration order fixes each ordinal, so reordering changes any value stored by ordinal.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
