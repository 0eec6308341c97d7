package com.data.appinspect.api

/**
 * Host trigger wiring.
 */
data class AppInspectEntryPoints(
    val shakeToOpenEnabled: Boolean = true,
    val launcherShortcutEnabled: Boolean = true,
    val autoOpenOnLongPressTrigger: Boolean = true,
    val shakeThresholdGravity: Float = 2.7f,
    val shakeCooldownMillis: Long = 1_500L,
    val networkNotificationsEnabled: Boolean = true,
    val openInSeparateTask: Boolean = true
)
