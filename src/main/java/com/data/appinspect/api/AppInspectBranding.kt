package com.data.appinspect.api

import androidx.annotation.DrawableRes

/**
 * Every field has a default, so AppInspectBranding() needs no arguments.
 */
data class AppInspectBranding(
    val title: String = "AppInspect",
    val subtitle: String? = null,
    @DrawableRes val iconResId: Int? = null,
    /** Optional 32-bit ARGB accent color (`null` = none). */
    val accentColorArgb: Long? = null,
)
